/*
 * Drives CategoryManagement and CategoryEdit through Robolectric against the content provider. The
 * tests read the category list through freshly built adapter rows, start CategoryEdit with the
 * intents the list records, and check the tables through count. After each save, returnToList
 * idles the looper and cycles the list activity so that shown reads current data. The seeded table
 * holds four categories, and 未分类 with id 0 is the last of them.
 */
package com.talvetro.notebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.notebook.beans.Category;
import com.talvetro.notebook.providers.DatabaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CategoryManagementTest {
    private static final Uri CATEGORIES = Uri.parse(DatabaseProvider.CATEGORYCP);
    private static final Uri NOTES = Uri.parse(DatabaseProvider.NOTECP);

    /**
     * This is a field initializer, and JUnit makes a new instance for every test, so each test
     * gets its own activity already set up through resume.
     */
    private ActivityController<CategoryManagement> manage = Robolectric.buildActivity(CategoryManagement.class).setup();

    private ListView list() {
        return (ListView) manage.get().findViewById(R.id.category_edit_list);
    }

    /**
     * A new row is built on every call, with no view to reuse, so a row read after a click always
     * reflects the adapter's current data.
     */
    private View row(int position) {
        return list().getAdapter().getView(position, null, list());
    }

    /** Names as the rows show them, with "priority:" read from the row's tag. */
    private List<String> shown() {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            View row = row(i);
            // The row shows only the name, so the Category bean, and with it the priority, is read
            // from the move-up button's tag.
            Category c = (Category) row.findViewById(R.id.category_row_moveup).getTag();
            names.add(c.getPriority() + ":" + ((TextView) row.findViewById(R.id.category_row_name)).getText());
        }
        return names;
    }

    private CategoryEdit openEdit(Intent intent) {
        return Robolectric.buildActivity(CategoryEdit.class, intent).setup().get();
    }

    /**
     * The row is clicked through the list so that its item-click listener builds the intent. That
     * recorded intent then starts CategoryEdit. getNextStartedActivity consumes the intent, so
     * every call needs a fresh click.
     */
    private CategoryEdit openRow(int position) {
        list().performItemClick(row(position), position, 0);
        return openEdit(shadowOf(manage.get()).getNextStartedActivity());
    }

    /**
     * Opens the chooser dialog for the given form row and clicks the grid cell at position. The
     * cell is built fresh from the adapter, so its click handler must be attached inside getView
     * for the pick to register.
     */
    private void pick(CategoryEdit edit, int rowId, int position) {
        edit.findViewById(rowId).performClick();
        GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    private void returnToList() {
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing and resuming makes the list activity run its resume path again. The assertions
        // that follow rely on that resume refreshing the rows.
        manage.pause().resume();
    }

    @Test
    public void reordersAddsEditsAndDeletesCategories() {
        assertEquals("[1:待办事项, 2:心情点滴, 3:运动健康, 4:未分类]", shown().toString());
        // Moving row 1 down swaps 心情点滴 with 运动健康. Moving the new row 3 (未分类) up then swaps it with
        // 心情点滴, so 心情点滴 ends up last while the priorities stay 1 to 4.
        row(1).findViewById(R.id.category_row_movedown).performClick();
        row(3).findViewById(R.id.category_row_moveup).performClick();
        assertEquals("[1:待办事项, 2:运动健康, 3:未分类, 4:心情点滴]", shown().toString());

        // add: empty name is refused, then a name, an icon and a colour
        manage.get().findViewById(R.id.category_edit_btn_add).performClick();
        Intent add = shadowOf(manage.get()).getNextStartedActivity();
        CategoryEdit edit = openEdit(add);
        assertEquals("新建分类", ((TextView) edit.findViewById(R.id.category_edit_title)).getText().toString());
        edit.findViewById(R.id.category_edit_confirm).performClick();
        assertEquals(edit.getString(R.string.notice_empty_category_name),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertFalse(edit.isFinishing());
        // The refused save leaves the table at its four seeded rows.
        assertEquals(4, count(CATEGORIES, null));

        ((EditText) edit.findViewById(R.id.category_edit_name)).setText("工作");
        pick(edit, R.id.category_edit_row_icon, 2);
        pick(edit, R.id.category_edit_row_color, 1);
        edit.findViewById(R.id.category_edit_confirm).performClick();
        assertTrue(edit.isFinishing());
        returnToList();
        // The new category takes priority 1 and every existing one moves down by one, so the list
        // grows to five rows.
        assertEquals("[1:工作, 2:待办事项, 3:运动健康, 4:未分类, 5:心情点滴]", shown().toString());
        Category added = (Category) row(0).findViewById(R.id.category_row_moveup).getTag();
        // Icon cell 2 and colour cell 1 are stored as these resource names.
        assertEquals("folder_icon07 bg_content_title_a", added.getIcon() + " " + added.getBackground());
        // Home is built over the same provider to show that the new category also leads the home
        // list.
        ListView onHome = (ListView) Robolectric.buildActivity(Home.class).setup().get().findViewById(R.id.home_category_list);
        assertEquals("工作", new Category((Cursor) onHome.getAdapter().getItem(0)).getName());

        // edit: the form shows the stored name; the new name and colour are kept
        edit = openRow(0);
        EditText name = (EditText) edit.findViewById(R.id.category_edit_name);
        assertEquals("编辑分类 工作", ((TextView) edit.findViewById(R.id.category_edit_title)).getText() + " " + name.getText());
        name.setText("学习");
        pick(edit, R.id.category_edit_row_color, 3);
        edit.findViewById(R.id.category_edit_confirm).performClick();
        returnToList();
        Category edited = (Category) row(0).findViewById(R.id.category_row_moveup).getTag();
        // A count of exactly one by the added UUID shows that the edit updated the row in place
        // rather than inserting a second one.
        assertEquals("学习 bg_content_title_i 1", edited.getName() + " " + edited.getBackground() + " " + count(CATEGORIES, "uuid='" + added.getUUID() + "'"));

        // delete 运动健康 holding a note: the note moves to category 0 and the priorities close up
        Category sport = (Category) row(2).findViewById(R.id.category_row_moveup).getTag();
        ContentValues note = new ContentValues();
        note.put("name", "跑步");
        note.put("category_id", sport.getId());
        // The note is inserted directly through the resolver, so only the category's deletion can
        // move it.
        manage.get().getContentResolver().insert(NOTES, note);
        edit = openRow(2);
        edit.findViewById(R.id.category_edit_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        returnToList();
        // Deleting priority 3 out of five renumbers the rest as 1 to 4, with no gap.
        assertEquals("[1:学习, 2:待办事项, 3:未分类, 4:心情点滴]", shown().toString());
        assertEquals(1, count(NOTES, "category_id=0 AND name='跑步'"));
    }

    @Test
    public void edgeRowsAndCategoryZeroAreLocked() {
        // The first row has no move-up button and the last has no move-down, so a swap can never
        // go past either end of the list.
        assertEquals(View.GONE, row(0).findViewById(R.id.category_row_moveup).getVisibility());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.category_row_movedown).getVisibility());
        assertEquals(View.VISIBLE, row(3).findViewById(R.id.category_row_moveup).getVisibility());
        assertEquals(View.GONE, row(3).findViewById(R.id.category_row_movedown).getVisibility());

        // 未分类 (id 0): name locked, no delete; the icon can still change
        CategoryEdit edit = openRow(3);
        assertEquals("未分类", ((EditText) edit.findViewById(R.id.category_edit_name)).getText().toString());
        assertFalse(edit.findViewById(R.id.category_edit_name).isEnabled());
        assertEquals(View.GONE, edit.findViewById(R.id.category_edit_delete).getVisibility());
        pick(edit, R.id.category_edit_row_icon, 0);
        edit.findViewById(R.id.category_edit_confirm).performClick();
        // Exactly one row must match id 0 with its name unchanged, the icon from grid cell 0 and
        // its priority still 4.
        assertEquals(1, count(CATEGORIES, "_id=0 AND name='未分类' AND icon='folder_icon01' AND priority=4"));
    }

    /**
     * The selection is passed as written, with no arguments, and the cursor is closed before the
     * count is returned.
     */
    private int count(Uri uri, String selection) {
        Cursor c = manage.get().getContentResolver().query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
