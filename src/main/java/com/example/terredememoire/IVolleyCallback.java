/*
 * Receives the list of bornes delivered by VolleyCall.getLesBornes.
 */
package com.example.terredememoire;

import java.util.List;

public interface IVolleyCallback{
    void onSuccess(List<Borne> result);
}
