/*
 * Builds a two-level resource tree, a Folien folder holding a subfolder Alt and a file, beside a
 * top-level file, then clicks rows of the shown list to check which rows each open or close
 * reveals or hides.
 */
package de.zaltevel.fuplanner.fragments.moddetails;

import androidx.recyclerview.widget.RecyclerView;

import de.zaltevel.fuplanner.TestSupport;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Resource;
import de.zaltevel.fuplanner.tools.ui.treeview.DirectoryNodeBinder;
import de.zaltevel.fuplanner.tools.ui.treeview.FileNodeBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The resources tab's tree: folders open and close with the whole of what lies below them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTreeTest {

    private static Resource.File file(String title) {
        return new Resource.File("P. Lehmann", title, 0, "https://host/" + title, true, "/", "application/pdf");
    }

    /**
     * Clicks the row at that position of the list as currently shown and returns the row texts
     * afterwards, so each call sees the tree as the earlier clicks left it.
     */
    private static List<String> click(RecyclerView list, int row) {
        list.getChildAt(row).performClick();
        return TestSupport.rows(list);
    }

    @Test
    public void foldersOpenAndCloseWithTheirSubfolders() {
        Resource.Folder old = new Resource.Folder("P. Lehmann", "Alt", 0, "https://host/Folien/Alt/", true, "/Folien/");
        old.add(file("vl00.pdf"));
        Resource.Folder slides = new Resource.Folder("P. Lehmann", "Folien", 0, "https://host/Folien/", true, "/");
        slides.add(old);
        slides.add(file("vl01.pdf"));
        Modules.Module module = new Modules("anna").addModule(null, Collections.emptySet(), "ALP", Collections.emptySet(),
                "", "", "alp1", Modules.TYPE_KVV);
        module.resources = new ArrayList<>(Arrays.asList(slides, file("Literatur.txt")));
        ModDetailResourceAdapter adapter = new ModDetailResourceAdapter(Arrays.asList(new FileNodeBinder(), new DirectoryNodeBinder()));
        RecyclerView list = TestSupport.showList(adapter);
        adapter.setModule(module);

        // All folders start closed, so only the top level shows.
        assertEquals(Arrays.asList("Folien", "Literatur.txt"), TestSupport.rows(list));
        assertEquals(Arrays.asList("Folien", "Alt", "vl01.pdf", "Literatur.txt"), click(list, 0));
        // Row 1 is now Alt, so this opens the subfolder and puts vl00.pdf above vl01.pdf.
        assertEquals(Arrays.asList("Folien", "Alt", "vl00.pdf", "vl01.pdf", "Literatur.txt"), click(list, 1));
        // Closing Folien hides both levels below it, Alt's file included.
        assertEquals(Arrays.asList("Folien", "Literatur.txt"), click(list, 0));
        // the subfolder stays open inside the folder
        assertEquals(Arrays.asList("Folien", "Alt", "vl00.pdf", "vl01.pdf", "Literatur.txt"), click(list, 0));
        // Row 1 is Alt again; closing it hides only vl00.pdf while Folien stays open.
        assertEquals(Arrays.asList("Folien", "Alt", "vl01.pdf", "Literatur.txt"), click(list, 1));
    }
}
