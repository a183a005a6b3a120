/*
 * Checks the category table of DatabaseProvider: a new database holds four seeded categories with
 * priorities 1 to 4. An insert puts the new category at priority 1 and pushes the others down, and
 * it notifies the categories URI. A delete closes the gap in the priorities, and a query on an
 * unknown path throws IllegalArgumentException.
 */
package com.talvetro.notebook.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talvetro.notebook.providers.DatabaseProvider.TABLE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

    /**
     * Lists "priority:name" pairs in the order the provider returns them.
     */
    private static List<String> categoryNames(ContentResolver resolver) {
        List<String> names = new ArrayList<String>();
        Cursor c = resolver.query(Uri.parse(DatabaseProvider.CATEGORYCP), null, null, null, null);
        while (c.moveToNext()) {
            names.add(c.getInt(c.getColumnIndex(TABLE.CATEGORY.PRIORITY)) + ":"
                    + c.getString(c.getColumnIndex(TABLE.CATEGORY.NAME)));
        }
        c.close();
        return names;
    }

    @Test
    public void seedsInsertsAndDeletesCategoriesInPriorityOrder() {
        // Registering the provider gives a database created with its default rows.
        Robolectric.setupContentProvider(DatabaseProvider.class, DatabaseProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri categories = Uri.parse(DatabaseProvider.CATEGORYCP);

        assertEquals("[1:待办事项, 2:心情点滴, 3:运动健康, 4:未分类]", categoryNames(resolver).toString());

        ContentValues cv = new ContentValues();
        cv.put(TABLE.CATEGORY.NAME, "工作");
        assertEquals(Uri.withAppendedPath(categories, "4"), resolver.insert(categories, cv));
        // The last notification must be the base categories URI, so observers of the whole table
        // hear about inserts.
        List<ShadowContentResolver.NotifiedUri> told = shadowOf(resolver).getNotifiedUris();
        assertEquals(categories, told.get(told.size() - 1).uri);
        // Every existing priority moves up by one, for example 未分类 goes from 4 to 5.
        assertEquals("[1:工作, 2:待办事项, 3:心情点滴, 4:运动健康, 5:未分类]", categoryNames(resolver).toString());

        resolver.delete(categories, TABLE.CATEGORY.NAME + "=?", new String[] {"心情点滴"});
        // Deleting the category at priority 3 renumbers the later ones down: 运动健康 goes from 4 to 3
        // and 未分类 from 5 to 4.
        assertEquals("[1:工作, 2:待办事项, 3:运动健康, 4:未分类]", categoryNames(resolver).toString());

        try {
            resolver.query(Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/unknown"), null, null, null, null);
            fail("an unknown uri must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
