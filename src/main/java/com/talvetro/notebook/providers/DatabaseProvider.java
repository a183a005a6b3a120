/*
 * Serves two SQLite tables, categories and notes, through the ContentProvider interface. A static
 * UriMatcher maps each content URI to a table, and any other URI is rejected with
 * IllegalArgumentException. When onCreate opens the database, the inner helper creates or rebuilds
 * the schema and flags a fresh build, so the provider then seeds four default categories through
 * its own insert. Categories keep a priority ranking that insert and delete renumber with
 * whole-table UPDATE statements, while update stores values as given. Deletes, updates and
 * successful inserts notify observers of the calling URI, and query cursors register for those
 * notifications.
 */
package com.talvetro.notebook.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.talvetro.notebook.utils.Console;

import java.util.UUID;

public class DatabaseProvider extends ContentProvider
{
    /**
     * Both paths are registered under this authority; it must agree with the host in NOTECP and
     * CATEGORYCP, or URIs parsed from those strings fall through to the unknown-URI exception.
     */
    public final static String 	AUTHORITY							= "com.talvetro.notebook.provider";
    
    public static String NOTECP = "content://com.talvetro.notebook.provider/notes";
    public static String CATEGORYCP = "content://com.talvetro.notebook.provider/categories";
	
    private static final String DATABASE_NAME = "database.db";
    /**
     * Raising this number makes the helper's onUpgrade drop and recreate both tables on the next
     * open, discarding every stored note and category.
     */
    private static final int DATABASE_VERSION = 5;
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    /**
     * Set by DatabaseHelper.onCreate while getWritableDatabase runs, including after onUpgrade,
     * and read right after so the seed categories are written only for a newly built schema.
     */
    private boolean isNewlyCreated = false;
    
    /**
     * Only the bare paths are registered, so a URI with an appended id such as .../notes/5 returns
     * NO_MATCH and is rejected by every method below.
     */
    private static final UriMatcher sUriMatcher;
    static {
    	sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    	sUriMatcher.addURI(AUTHORITY, "categories", TABLE.CATEGORY.CODE);
    	sUriMatcher.addURI(AUTHORITY, "notes", TABLE.NOTE.CODE);
    }
    
	@Override
	public boolean onCreate()
	{
		Console.poke();
		mDbHelper = new DatabaseHelper(getContext());
		// For a missing or older file, getWritableDatabase runs the helper's onCreate or onUpgrade
		// before returning, so isNewlyCreated must be checked after this line, not before.
		mDb = mDbHelper.getWritableDatabase();
		// 如果数据库是重设过，那么写入一些初始化后的备忘录类别
		if(isNewlyCreated)
			initialCategories();
		
		return (mDb == null) ? false : true;
	}
	
	/**
	 * Writes four starter categories through this provider's insert, so each one also sends a
	 * change notification. Every row supplies PRIORITY explicitly (4, 2, 3, 1), so insert never
	 * takes its shift-everything branch and the ranks end up as 1 to 4 with no gaps. The first row
	 * also pins _ID to 0.
	 */
	private void initialCategories()
	{
		Uri categoryCP = Uri.parse(DatabaseProvider.CATEGORYCP);
		ContentValues cv = new ContentValues();
		cv.put(TABLE.CATEGORY._ID, 0);
		cv.put(TABLE.CATEGORY.NAME, "未分类");
		cv.put(TABLE.CATEGORY.UUID, UUID.randomUUID().toString());
		cv.put(TABLE.CATEGORY.PRIORITY, 4);
		cv.put(TABLE.CATEGORY.ICON, "folder_icon09");
		cv.put(TABLE.CATEGORY.BACKGROUND, "bg_content_title_i");
		cv.put(TABLE.CATEGORY.CREATED_TIME, System.currentTimeMillis());
		cv.put(TABLE.CATEGORY.UPDATED_TIME, System.currentTimeMillis());
		this.insert(categoryCP, cv);
		
		// A fresh ContentValues per row; reusing the previous one would carry _ID 0 into the next
		// insert and make it fail on the primary key.
		cv = new ContentValues();
		cv.put(TABLE.CATEGORY.NAME, "心情点滴");
		cv.put(TABLE.CATEGORY.UUID, UUID.randomUUID().toString());
		cv.put(TABLE.CATEGORY.PRIORITY, 2);
		cv.put(TABLE.CATEGORY.ICON, "folder_icon07");
		cv.put(TABLE.CATEGORY.BACKGROUND, "bg_content_title_a");
		cv.put(TABLE.CATEGORY.CREATED_TIME, System.currentTimeMillis());
		cv.put(TABLE.CATEGORY.UPDATED_TIME, System.currentTimeMillis());
		this.insert(categoryCP, cv);
		
		cv = new ContentValues();
		cv.put(TABLE.CATEGORY.NAME, "运动健康");
		cv.put(TABLE.CATEGORY.UUID, UUID.randomUUID().toString());
		cv.put(TABLE.CATEGORY.PRIORITY, 3);
		cv.put(TABLE.CATEGORY.ICON, "folder_icon06");
		cv.put(TABLE.CATEGORY.BACKGROUND, "bg_content_title_d");
		cv.put(TABLE.CATEGORY.CREATED_TIME, System.currentTimeMillis());
		cv.put(TABLE.CATEGORY.UPDATED_TIME, System.currentTimeMillis());
		this.insert(categoryCP, cv);
		
		cv = new ContentValues();
		cv.put(TABLE.CATEGORY.NAME, "待办事项");
		cv.put(TABLE.CATEGORY.UUID, UUID.randomUUID().toString());
		cv.put(TABLE.CATEGORY.PRIORITY, 1);
		cv.put(TABLE.CATEGORY.ICON, "folder_icon01");
		cv.put(TABLE.CATEGORY.BACKGROUND, "bg_content_title_b");
		cv.put(TABLE.CATEGORY.CREATED_TIME, System.currentTimeMillis());
		cv.put(TABLE.CATEGORY.UPDATED_TIME, System.currentTimeMillis());
		this.insert(categoryCP, cv);
	}
	
	/**
	 * Only whole-table paths are registered, so only the directory MIME type of a table is ever
	 * returned.
	 */
	@Override
    public String getType(Uri uri) 
    {
		Console.poke(uri.toString());
		String type = "";
        switch(sUriMatcher.match(uri)) {
        case TABLE.CATEGORY.CODE:
        	type = TABLE.CATEGORY.TYPE;
        	break;
        case TABLE.NOTE.CODE:
        	type = TABLE.NOTE.TYPE;
        	break;
    	default:
    		throw new IllegalArgumentException("Unknown Uri: " + uri);
        }
        
        return type;
    }

	/**
	 * For categories, reads the priority of the first row matching the selection, moves every
	 * category ranked after it up by one, then deletes the matching rows. For example, deleting
	 * rank 2 from ranks 1,2,3,4 leaves 1,2,3. Notes are deleted directly. Observers are notified
	 * even when no row was removed.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		Console.poke("DELETE "+uri+":"+selection+":"+selectionArgs);
		String tableName = TABLE.NOTE.TABLE_NAME;
		switch(sUriMatcher.match(uri)) {
		case TABLE.CATEGORY.CODE:
			tableName = TABLE.CATEGORY.TABLE_NAME;
			
			// Uses the same selection as the delete below, so the rank read belongs to a row about
			// to be removed.
			Cursor c = mDb.query(TABLE.CATEGORY.TABLE_NAME, 
					TABLE.CATEGORY.PROJECTION, 
					selection, 
					selectionArgs, 
					null, 
					null, 
					null);
			
			if(c.getCount() > 0) {
				c.moveToFirst();
				int priority = c.getInt(c.getColumnIndex(TABLE.CATEGORY.PRIORITY));
				// Runs before the delete; the removed row has rank equal to priority, not greater,
				// so it is not shifted itself.
				mDb.execSQL("UPDATE " + TABLE.CATEGORY.TABLE_NAME
						+ " SET " + TABLE.CATEGORY.PRIORITY
						+ "=" + TABLE.CATEGORY.PRIORITY + "-1"
						+ " WHERE " + TABLE.CATEGORY.PRIORITY
						+ ">" + priority);
			}
			c.close();
			break;
		case TABLE.NOTE.CODE:
			tableName = TABLE.NOTE.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		
		int count = mDb.delete(tableName, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		Console.poke("Effected rows: "+count);
		
		return count;
	}

	/**
	 * A category inserted without PRIORITY is put first: every existing category moves down one
	 * rank before the insert, so ranks 1,2,3 become 2,3,4 and the new row takes 1. That put
	 * modifies the caller's ContentValues.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Console.poke("INSERT "+uri+":"+values.toString());
		String tableName = TABLE.NOTE.TABLE_NAME;
		// 检查传入的URI是属于哪个表
		switch(sUriMatcher.match(uri)) {
		case TABLE.CATEGORY.CODE:
			tableName = TABLE.CATEGORY.TABLE_NAME;
			// 检查是否传入优先级参数
			if (!values.containsKey(TABLE.CATEGORY.PRIORITY)) {
	        	// 默认将新增的类别优先级设为1
	        	values.put(TABLE.CATEGORY.PRIORITY, 1);
	        	// 将其他现有类别的优先级往后顺延
	        	mDb.execSQL("UPDATE "+TABLE.CATEGORY.TABLE_NAME+" SET "
	        			+TABLE.CATEGORY.PRIORITY+"="+TABLE.CATEGORY.PRIORITY+"+1");
	        }
			break;
		case TABLE.NOTE.CODE:
			tableName = TABLE.NOTE.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		
		// 执行数据库插入操作
		long rowId = mDb.insert(tableName, null, values);
		Console.poke("Inserted RowId: "+rowId);
		
		// A failed insert (rowId -1) returns null; otherwise observers of this uri are told to
		// reload and the new row's uri is returned.
		if (rowId < 0)
			return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, rowId);
	}

	/* 
	 * (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// An empty or null sortOrder falls back to the table's default, categories by priority
		// ascending and notes by creation time ascending; a caller's order is passed through
		// unchanged. The returned cursor stays open for the caller to close.
		Console.poke("SELECT "+uri+":"+selection+":"+selectionArgs+":"+sortOrder);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// 检查传入的URI是属于哪个表
		switch(sUriMatcher.match(uri)) {
		case TABLE.CATEGORY.CODE:
			qb.setTables(TABLE.CATEGORY.TABLE_NAME);
			if (TextUtils.isEmpty(sortOrder)) {
	            sortOrder = TABLE.CATEGORY.DEFAULT_SORT_ORDER;
	        }
			break;
		case TABLE.NOTE.CODE:
			qb.setTables(TABLE.NOTE.TABLE_NAME);
			if (TextUtils.isEmpty(sortOrder)) {
	            sortOrder = TABLE.NOTE.DEFAULT_SORT_ORDER;
	        }
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		
		Cursor c = qb.query(mDb, 
				projection, 
				selection, 
				selectionArgs, 
				null, 
				null, 
				sortOrder);
		// 数据变化时通知该URI的监听者
		c.setNotificationUri(getContext().getContentResolver(), uri);
		Console.poke("Effected rows: "+c.getCount());
		return c;
	}
	
	/**
	 * Writes values to the matching rows with no priority renumbering, so a PRIORITY in values is
	 * stored as given and other ranks stay as they are. Observers are notified even when count is
	 * 0.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		Console.log("UPDATE: "+uri+":"+selection+":"+selectionArgs+":"+values.toString());
		String tableName = TABLE.NOTE.TABLE_NAME;
		// 检查传入的URI是属于哪个表
		switch(sUriMatcher.match(uri)) {
		case TABLE.CATEGORY.CODE:
			tableName = TABLE.CATEGORY.TABLE_NAME;
			break;
		case TABLE.NOTE.CODE:
			tableName = TABLE.NOTE.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
		
		int count = mDb.update(tableName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        Console.log("Effected rows: "+count);
        return count;
	}
	
	/**
	 * 数据库表结构描述
	 */
	public static class TABLE {
		/**
		 * CODE is the value sUriMatcher returns for this table, and PROJECTION is the column list
		 * delete reads when it looks up a rank.
		 */
		public static class CATEGORY implements BaseColumns {
    		// 表名
    		public final static String 	TABLE_NAME 					= "categories";
    		// URI路径
    		public final static String 	PATH 						= "categories";
    		// 类别名称
    		public final static String 	NAME 						= "name";
    		// UUID
    		public final static String 	UUID 						= "uuid";
    		// 优先级
    		public final static String 	PRIORITY 					= "priority";
    		// 新增时间
    		public final static String 	CREATED_TIME 				= "created_time";
    		// 更新时间
    		public final static String 	UPDATED_TIME 				= "updated_time";
    		// 类别背景
    		public final static String 	BACKGROUND 					= "background";
    		// 类别图标
    		public final static String 	ICON 	 					= "icon";
    		
    		public final static String[] PROJECTION 				= {
    					_ID,
    					NAME,
    					UUID,
    					BACKGROUND,
    					ICON,
    					PRIORITY,
    					CREATED_TIME,
    					UPDATED_TIME
    		};
    		
    		// 类别表的URI匹配码
    		public final static int  	CODE  						= 210;
    		// 定义类别表MimeType
    		public final static String 	TYPE 						= "vnd.android.cursor.dir/vnd.talvetro.notebook.category";
    		// 定义默认排序方式
    		public final static String DEFAULT_SORT_ORDER 			= "priority ASC";
    	}
    	
    	/**
    	 * Column names differ from some field names: ISDONE is stored in column checked and POI in
    	 * pois. category_id is a plain INTEGER with no foreign key, so category deletes leave
    	 * notes untouched.
    	 */
    	public static class NOTE implements BaseColumns {
    		// 表名
    		public final static String 	TABLE_NAME 					= "notes";
    		// URI路径
    		public final static String 	PATH 						= "notes";
    		// UUID
    		public final static String 	UUID 						= "uuid";
    		// 分类ID
    		public final static String 	CATEGORY_ID 				= "category_id";
    		// 备忘录标题
    		public final static String 	NAME 						= "name";
    		// 备忘录内容
    		public final static String 	CONTENT 					= "content";
    		// 备忘录文字内容字号
    		public final static String  TEXTSIZE                    = "textsize";
    		// 插入的图片
    		public final static String	PHOTOS						= "photos";
    		// 保存的POI信息
    		public final static String  POI                         = "pois";
    		// 备忘录联系人
    		public final static String 	CONTACTS 					= "contacts";
    		// 备忘录优先级
    		public final static String 	IMPORTANCE 					= "importance";
    		// 备忘录标签
    		public final static String 	TAGS 						= "tags";
    		// 备忘录新增时间
    		public final static String 	CREATED_TIME 				= "created_time";
    		// 备忘录修改时间
    		public final static String 	UPDATED_TIME 				= "updated_time";
    		// 备忘录背景
    		public final static String 	BACKGROUND 					= "background";
    		// 提醒日期
    		public final static String 	DUEDATE 					= "duedate";
    		// 是否完成
    		public final static String 	ISDONE						= "checked";
    		
    		public final static String[] PROJECTION 				= {
					_ID,
					UUID,
					CATEGORY_ID,
					NAME,
					CONTENT,
					TEXTSIZE,
					PHOTOS,
					POI,
					CONTACTS,
					DUEDATE,
					ISDONE,
					IMPORTANCE,
					TAGS,
					BACKGROUND,
					CREATED_TIME,
					UPDATED_TIME
		    };
    		
    		// 备忘录表的URI匹配码
    		public final static int  	CODE  						= 220;
    		// 定义备忘录表MimeType
    		public final static String 	TYPE 						= "vnd.android.cursor.dir/vnd.talvetro.notebook.note";
    		// 定义默认排序方式
    		public final static String DEFAULT_SORT_ORDER 			= "created_time ASC";
    	}
	}

	/**
	 * 数据库操作类
	 */
	public class DatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * SQLiteOpenHelper defers creating or upgrading the file until a database is first
		 * requested.
		 */
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			Console.poke();
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			Console.poke();
			// The helper is an inner class, so this sets the enclosing provider's flag while the
			// provider waits in getWritableDatabase.
			isNewlyCreated = true;
			// 输入建表SQL
			StringBuilder sb = new StringBuilder();
			// The SQL is built from the same constants the provider uses, so a renamed constant
			// changes the column only in newly built databases.
			sb.append("CREATE TABLE ").append(TABLE.CATEGORY.TABLE_NAME).append(" (");
			// INTEGER PRIMARY KEY makes _id the SQLite rowid, so insert returns it and an explicit
			// _id such as the seed's 0 is accepted.
			sb.append(TABLE.CATEGORY._ID).append(" INTEGER PRIMARY KEY,");
			sb.append(TABLE.CATEGORY.UUID).append(" TEXT,");
			sb.append(TABLE.CATEGORY.NAME).append(" TEXT,");
			sb.append(TABLE.CATEGORY.BACKGROUND).append(" TEXT,");
			sb.append(TABLE.CATEGORY.ICON).append(" TEXT,");
			sb.append(TABLE.CATEGORY.PRIORITY).append(" INTEGER,");
			sb.append(TABLE.CATEGORY.CREATED_TIME).append(" INTEGER,");
			sb.append(TABLE.CATEGORY.UPDATED_TIME).append(" INTEGER");
			sb.append(");"); //  this is end of table creation statement
			Console.poke("SQL: "+sb.toString());
			db.execSQL(sb.toString());
			// 建表SQL
			sb = new StringBuilder();
			sb.append("CREATE TABLE ").append(TABLE.NOTE.TABLE_NAME).append(" (");
			sb.append(TABLE.NOTE._ID).append(" INTEGER PRIMARY KEY,");
			sb.append(TABLE.NOTE.UUID).append(" TEXT,");
			sb.append(TABLE.NOTE.CATEGORY_ID).append(" INTEGER,");
			sb.append(TABLE.NOTE.NAME).append(" TEXT,");
			sb.append(TABLE.NOTE.CONTENT).append(" TEXT,");
			sb.append(TABLE.NOTE.TEXTSIZE).append(" INTEGER,");
			sb.append(TABLE.NOTE.PHOTOS).append(" TEXT,");
			sb.append(TABLE.NOTE.POI).append(" TEXT,");
			sb.append(TABLE.NOTE.TAGS).append(" TEXT,");
			sb.append(TABLE.NOTE.IMPORTANCE).append(" INTEGER,");
			sb.append(TABLE.NOTE.BACKGROUND).append(" TEXT,");
			sb.append(TABLE.NOTE.CONTACTS).append(" TEXT,");
			sb.append(TABLE.NOTE.DUEDATE).append(" INTEGER,");
			// SQLite has no boolean storage class; this column gets numeric affinity, so true and
			// false are kept as 1 and 0.
			sb.append(TABLE.NOTE.ISDONE).append(" BOOLEAN,");
			sb.append(TABLE.NOTE.CREATED_TIME).append(" INTEGER,");
			sb.append(TABLE.NOTE.UPDATED_TIME).append(" INTEGER");
			sb.append(");"); //  this is end of table creation statement
			Console.poke("SQL: "+sb.toString());
			db.execSQL(sb.toString());
		}

		/**
		 * Rebuilds both tables via onCreate on any upgrade, which also sets isNewlyCreated, so
		 * afterwards only the four seed categories remain and no notes.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			Console.log(Console.WARNING, "Upgrading database from version " + 
					oldVersion + " to " + newVersion + 
					"");
			db.execSQL("DROP TABLE IF EXISTS "+TABLE.CATEGORY.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE.NOTE.TABLE_NAME);
			onCreate(db);
		}
	}
}
