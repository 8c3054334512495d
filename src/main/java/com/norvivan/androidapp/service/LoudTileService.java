/*
 * Quick Settings tile that flips the stored boolean "alarmbehaviourtile" in a private preferences
 * file and displays its state. onClick negates the value. setup, run when the tile is added, when
 * it starts listening and after each click, reads the value and sets the tile's icon, label, state
 * and description.
 */
package com.norvivan.androidapp.service;

import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.helper.Logger;

import io.sentry.Sentry;

public class LoudTileService extends TileService {

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        this.setup();
    }

    @Override
    public void onStartListening() {
        Log.i("LoudTileService", "onstartlistening");
        this.setup();
    }

    @Override
    public void onClick() {
        // Called when the user click on the tile
        Log.i("LoudTileService", "onclick");

        // A missing key counts as true, so the first tap stores false; apply updates the in-memory
        // preferences at once, so the setup call below already sees the new value.
        SharedPreferences.Editor editor = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE).edit();

        boolean alarmbehaviour = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE).getBoolean("alarmbehaviourtile",true);
        boolean alarmbehavioursaved = ! alarmbehaviour;

        editor.putBoolean("alarmbehaviourtile", alarmbehavioursaved);
        editor.apply();
        String msg = alarmbehavioursaved ? "immerlaut on " : "immerlaut off";
        Logger.log("LoudTileService", android.util.Log.DEBUG, msg);

        this.setup();
        super.onClick();
    }

    public void setup() {
        Log.i("LoudTileService", "setup");
        Tile tile = tileButton_();
        // Without a tile nothing is updated; the null case has already been logged and reported.
        if (tile == null) {
            return;
        }

        boolean alarmbehaviour = getSharedPreferences("DIVERA_LOCALSETTINGS", MODE_PRIVATE).getBoolean("alarmbehaviourtile",true);

        // True shows the ringing bell as active, false shows the muted bell as inactive.
        if (alarmbehaviour) {
            tile.setIcon(Icon.createWithResource(this, R.drawable.bell_ring_outline));
            tile.setLabel(getString(R.string.loud_tile_on));
            tile.setState(Tile.STATE_ACTIVE);
        } else {
            tile.setIcon(Icon.createWithResource(this, R.drawable.bell_off));
            tile.setLabel(getString(R.string.loud_tile_off));
            tile.setState(Tile.STATE_INACTIVE);
        }
        tile.setContentDescription(getString(R.string.loud_tile_content_description));

        tile.updateTile();
    }

    /**
     * Wraps getQsTile and reports a null result to the log and Sentry before returning it.
     */
    private Tile tileButton_() {
        Tile tile = getQsTile();
        if (tile == null) {
            Logger.log("LoudTileService", android.util.Log.ERROR, "LoudTileService Setup getQsTile returned null");
            Sentry.captureException(new NullPointerException("getQsTile()"));
        }
        return tile;
    }

}
