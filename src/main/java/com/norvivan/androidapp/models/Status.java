package com.norvivan.androidapp.models;

import android.content.Context;
import android.graphics.Color;

import com.norvivan.androidapp.R;

import io.sentry.Sentry;

/**
 * Status
 * <p>
 * Ein Status mit id, colorHex, colorID, name, phonenumber und alias
 * <p>
 * id: Die ID des Status
 * colorHex: Farbe, aus dem Hexwert gelesen
 * colorID: ID der Farbe
 * name: Der Name des Status
 * phonenumber: Eine Telefonnummer
 * alias: Ein Alias des Status
 */
public class Status
{

    public static final int NO_STATUS = Color.parseColor("#0dFFFFFF");
    public int colorHex;
    public String phonenumber;
    public String alias;
    public int colorID;
    public int id = 0;
    public String name;

    public Status(int id, String name, int colorID, String colorHex, String phonenumber, String alias)
    {

        this.id = id;
        this.name = name;
        this.colorID = colorID;
        this.phonenumber = phonenumber;
        this.alias = alias;

        this.colorHex = Color.parseColor(("#" + colorHex));
    }

    public Status(Context context, int status)
    {
        try
        {
            switch (status)
            {
                case 1:
                    name = context.getResources().getString(R.string.standard_status);
                    break;
                case 2:
                    name = context.getResources().getString(R.string.no_change_status);
                    break;
                default:
                    name = context.getResources().getString(R.string.unkown_status);
                    break;
            }
        } catch (Exception e)
        {
            Sentry.captureException(e);
            name = "Unkown";
        }
        colorHex = NO_STATUS;
    }

    public Status()
    {

    }

    public final int getId()
    {
        return id;
    }
}
