/*
 * Builds a Modules collection for one user, with modules in three semesters and one without a
 * semester, then checks three views of it: the full iteration order, the latest-semester iterator,
 * and the rows ModulesAdapter lays out with a caption before each semester group.
 */
package de.zaltevel.fuplanner.fragments;

import de.zaltevel.fuplanner.TestSupport;
import de.zaltevel.fuplanner.services.kvv.types.Lecturer;
import de.zaltevel.fuplanner.services.kvv.types.Modules;
import de.zaltevel.fuplanner.services.kvv.types.Semester;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;

/** The module list's order, its latest-semester filter and its semester captions. */
@RunWith(RobolectricTestRunner.class)
public class SemesterGroupingTest {
    private static final Set<String> NONE = Collections.emptySet();

    /**
     * Gives every module the same two lecturers, kept in insertion order by the LinkedHashSet;
     * only the first is flagged true, and the adapter rows below name just that one, as P.
     * Lehmann.
     */
    private static void add(Modules modules, Semester semester, String title) {
        Set<Lecturer> lecturers = new LinkedHashSet<>(Arrays.asList(
                new Lecturer("Petra", "Lehmann", null, true), new Lecturer("Tom", "Berg", null, false)));
        modules.addModule(semester, NONE, title, lecturers, "", "", title, Modules.TYPE_KVV);
    }

    /**
     * Drains the iterator into a list of titles; each assertion asks the collection for a fresh
     * iterator.
     */
    private static List<String> titles(Iterator<Modules.Module> modules) {
        List<String> titles = new ArrayList<>();
        while (modules.hasNext())
            titles.add(modules.next().title);
        return titles;
    }

    @Test
    public void newestSemesterComesFirstOnlyItPassesTheFilterAndEachGetsACaption() {
        Modules modules = new Modules("anna");
        // Added out of semester order, with the module without a semester in the middle, so the
        // expected order can't come from insertion: WS 26, then SS 26, then WS 25, then no
        // semester.
        add(modules, new Semester(Semester.SEM_WS, 25), "Betriebssysteme");
        add(modules, new Semester(Semester.SEM_SS, 26), "Analysis I S26");
        add(modules, null, "Chor");
        add(modules, new Semester(Semester.SEM_WS, 26), "Zahlentheorie W26/27");
        add(modules, new Semester(Semester.SEM_WS, 26), "algebra");

        // the semester suffix leaves the title; case does not count in the order
        assertEquals(Arrays.asList("algebra", "Zahlentheorie", "Analysis I", "Betriebssysteme", "Chor"), titles(modules.iterator()));
        // Only the WS 26 modules count as latest; the SS 26 module and the one without a semester
        // are left out.
        assertEquals(Arrays.asList("algebra", "Zahlentheorie"), titles(modules.latestSemesterIterator()));

        ModulesAdapter adapter = new ModulesAdapter(null);
        adapter.setModules(modules);
        // only the responsible lecturer is named
        assertEquals(Arrays.asList("Winter semester 26/27", "algebra", "P. Lehmann", "Zahlentheorie", "P. Lehmann",
                "Summer semester 26", "Analysis I", "P. Lehmann", "Winter semester 25/26", "Betriebssysteme", "P. Lehmann",
                "Others", "Chor", "P. Lehmann"), TestSupport.rows(TestSupport.showList(adapter)));
    }
}
