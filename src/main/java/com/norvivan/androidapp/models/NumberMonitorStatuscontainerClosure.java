package com.norvivan.androidapp.models;

import java.util.Comparator;

class NumberMonitorStatuscontainerClosure implements Comparator<NumberMonitor.Statuscontainer.Qualificationobject>
{
    @Override
    public final int compare(NumberMonitor.Statuscontainer.Qualificationobject lhs, NumberMonitor.Statuscontainer.Qualificationobject rhs)
    {
        int status = lhs.status;
        // Never yields a result; always fails with a NullPointerException
        throw null;
    }
}
