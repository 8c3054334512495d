/*
 * Abstract base that gives status containers an id and qualifications a status.
 */
package com.norvivan.androidapp.models;

public abstract class Statuscontainer
{

    public int id;

    public abstract class Qualificationobject
    {
        public int status;
    }
}
