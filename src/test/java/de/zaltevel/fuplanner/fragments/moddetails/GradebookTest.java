/*
 * Shows a module's gradebook tab, first with no gradebook and then with one grade whose maximum is
 * 0, and expects a score of 0.0 % both times.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.TestSupport;
import de.zaltevel.fuplanner.services.kvv.types.Grade;
import de.zaltevel.fuplanner.services.kvv.types.Modules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The gradebook tab's total where no points are possible: without a gradebook, or with maxima of 0. */
@RunWith(RobolectricTestRunner.class)
public class GradebookTest {

    @Test
    public void totalIsZeroWithoutGradebookOrMaximum() {
        Modules.Module module = new Modules("anna").addModule(null, Collections.emptySet(), "ALP", Collections.emptySet(),
                "", "", "alp1", Modules.TYPE_KVV);
        ModDetailGradebookAdapter adapter = new ModDetailGradebookAdapter();
        // The list is shown before any module is set, so the rows checked below come from
        // setModule refreshing it.
        RecyclerView list = TestSupport.showList(adapter);

        adapter.setModule(module);
        assertEquals(Arrays.asList("Current score: 0.0 %"), TestSupport.rows(list));

        // A single grade with a maximum of 0; setModule is called again so that the adapter picks
        // up the replaced list.
        module.gradebook = new ArrayList<>(Arrays.asList(new Grade("Bonus", 3, 0)));
        adapter.setModule(module);
        assertEquals("Current score: 0.0 %", TestSupport.rows(list).get(0));
    }
}
