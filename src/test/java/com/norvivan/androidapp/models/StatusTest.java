/*
 * Checks that pseudo statuses built from a context and a number take their names from app string
 * resources, and that StatusAdapter renders a status row and finds a position by status id.
 */
package com.norvivan.androidapp.models;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvivan.androidapp.R;
import com.norvivan.androidapp.adapter.StatusAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
    @Test
    public void pseudoStatusesAreNamedFromTheAppResourcesWithTheCommittedIds() {
        Context context = RuntimeEnvironment.getApplication();
        // Pins the generated id of standard_status to a fixed number, so the test fails if
        // resource ids change.
        assertEquals(2131887312, R.string.standard_status);
        assertEquals("Standard status", new Status(context, 1).name);
        assertEquals("No change", new Status(context, 2).name);
        // 1 and 2 map to named pseudo statuses, and 9 gets the unknown name.
        assertEquals("Unknown status", new Status(context, 9).name);
        assertEquals(Status.NO_STATUS, new Status(context, 1).colorHex);
    }

    @Test
    public void statusSpinnerShowsTheStatusNameAndFindsItsPositionById() {
        Context context = RuntimeEnvironment.getApplication();
        // A regular status with id 3 sits at position 1, after a pseudo status.
        Status onDuty = new Status(3, "On duty", 2, "4CAF50", "", "");
        StatusAdapter adapter = new StatusAdapter(context, R.layout.spinner_status_item, new Status[]{new Status(context, 2), onDuty});
        View row = adapter.getView(1, null, new FrameLayout(context));
        assertEquals("On duty", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals(1, adapter.getStatusPositionById(3));
        // An id that is not in the array, such as 42, gives position 0.
        assertEquals(0, adapter.getStatusPositionById(42));
    }
}
