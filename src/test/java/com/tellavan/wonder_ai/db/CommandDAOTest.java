/*
 * Robolectric tests of CommandDAO, which keeps command rows for each product name and type. Type 0
 * holds the built-in show-mode rows that a first use provides. Type 1 holds custom rows that add,
 * update and delete change. Each DAO is built from the test application's context and read back
 * through query(type). The second test checks that a change made through one product's DAO neither
 * shows up in nor can be undone from another product's DAO.
 */
package com.tellavan.wonder_ai.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommandDAOTest {
    /**
     * Every DAO in a test is built on this one application context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** The show-mode screens label their buttons by row position, so the counts are exact needs. */
    @Test
    public void firstUseHoldsTheFixedShowModeRows() {
        assertEquals(9, new CommandDAO(context, "JetHexa").query(0).size());
        assertEquals(4, new CommandDAO(context, "JetHexaMode").query(0).size());
        List<CommandModel> spider = new CommandDAO(context, "JetSpider").query(0);
        // Exactly nine: SpiderShowModeActivity writes row k onto button k of nine.
        assertEquals(9, spider.size());
        // Position 7 holds the stop action. Because the screen maps rows to buttons by position,
        // reordering the built-in rows would move stop onto a different button.
        assertEquals("stop", spider.get(7).getAction());
        // The JetHexaROS2 count is not pinned; the test only requires that built-in rows exist.
        assertFalse(new CommandDAO(context, "JetHexaROS2").query(0).isEmpty());
        // Every built-in row of every product must be locked against editing and must carry all
        // three titles non-empty.
        for (String product : new String[]{"JetHexa", "JetHexaMode", "JetSpider", "JetHexaROS2"}) {
            for (CommandModel row : new CommandDAO(context, product).query(0)) {
                assertFalse(row.isCanEdit());
                assertTrue(row.getTitle().length() > 0 && row.getTitleTw().length() > 0 && row.getTitleEn().length() > 0);
            }
        }
        // Custom rows (type 1) start empty. This also holds for AiArm, which is not among the
        // products above.
        assertTrue(new CommandDAO(context, "JetHexa").query(1).isEmpty());
        assertTrue(new CommandDAO(context, "AiArm").query(1).isEmpty());
    }

    @Test
    public void addEditDeleteStayWithTheirProductAndType() {
        CommandDAO dao = new CommandDAO(context, "JetHexa");
        CommandDAO other = new CommandDAO(context, "JetSpider");
        // add(type, title, action) returns true when stored. The checks that follow show the
        // single title is written into all three title fields and that the new row is editable.
        assertTrue(dao.add(1, "Hop", "hop"));
        CommandModel row = dao.query(1).get(0);
        assertTrue(row.isCanEdit());
        assertEquals("Hop", row.getTitle());
        assertEquals("Hop", row.getTitleTw());
        assertEquals("Hop", row.getTitleEn());
        assertEquals("hop", row.getAction());
        // Adding a custom row leaves JetHexa's nine built-in rows as they were, and the JetSpider
        // DAO does not see JetHexa's custom row.
        assertEquals(9, dao.query(0).size());
        assertTrue(other.query(1).isEmpty());

        // Update and delete through another product's DAO return false for this id, so a row id
        // alone is not enough to change a row across products.
        assertFalse(other.update(row.getId(), "X", "x"));
        assertFalse(other.delete(row.getId()));
        // update keeps the row's id and rewrites its title and action.
        assertTrue(dao.update(row.getId(), "Jump", "jump"));
        List<CommandModel> custom = dao.query(1);
        assertEquals(1, custom.size());
        assertEquals(row.getId(), custom.get(0).getId());
        assertEquals("Jump", custom.get(0).getTitleEn());
        assertEquals("jump", custom.get(0).getAction());

        assertTrue(dao.delete(row.getId()));
        assertTrue(dao.query(1).isEmpty());
        // Deleting an id that is already gone returns false.
        assertFalse(dao.delete(row.getId()));
    }
}
