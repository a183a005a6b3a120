/*
 * A game record filled from JSON through getPropertyClass, with helpers that copy one record into
 * another and derive icon URLs from icon_url by text substitution. The property table maps each
 * JSON key constant to a typed property whose set and get cast the target to Game. CursorGames
 * holds one page of games and its next and previous cursors, with its own table where games is an
 * ArrayProperty of Game.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.ArrayProperty;
import com.talvetro.gc.property.BooleanProperty;
import com.talvetro.gc.property.DateProperty;
import com.talvetro.gc.property.IntProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Game extends Property {
	private static final long serialVersionUID = 9177128878358874995L;
	public static final String CLASS_NAME = "Game";

	/**
	 * These keys serve both as map keys and as property names in getPropertyClass. Only
	 * total_active_challenges maps to a field whose name differs.
	 */
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String ABBREVIATED_NAME = "abbreviated_name";
	private static final String DESCRIPTION = "description";
	private static final String ICON_URL = "icon_url";
	private static final String RELEASE_DATE = "release_date";
	private static final String BUNDLE_ID = "bundle_id";
	private static final String BRAND = "brand";
	private static final String PLAYED = "played";
	private static final String GAINED = "gained";
	private static final String PICTURE = "picture";
	private static final String TOTAL_ACTIVE_CHALLENGES = "total_active_challenges";

	public String id;
	public String name;
	public String abbreviated_name;
	public String description;
	public String icon_url;
	public Date release_date;
	public String bundle_id;
	public boolean played;
	public int gained;
	public String brand;
	public String picture;
	public int totalActiveChallenges;

	/**
	 * Copies fields one by one, so a field added to Game must be added here too. release_date is
	 * copied by reference, so both games then share one mutable Date. A null argument throws a
	 * NullPointerException with a message, before any field changes.
	 */
	public final void copyGame(final Game newVersion) {
		if(null == newVersion)
			throw new NullPointerException("can not copy a null game");

		id = newVersion.id;
		name = newVersion.name;
		abbreviated_name = newVersion.abbreviated_name;
		description = newVersion.description;
		icon_url = newVersion.icon_url;
		release_date = newVersion.release_date;
		bundle_id = newVersion.bundle_id;
		played = newVersion.played;
		gained = newVersion.gained;
		brand = newVersion.brand;
		picture = newVersion.picture;
		totalActiveChallenges = newVersion.totalActiveChallenges;
	}

	public static final String getLargeIconUrl(final Game game) {
		if(null == game)
			return null;

		final String address = game.icon_url;
		if(null == address)
			return null;
		return address.replace("games", "corners");
	}

	public static final String getSmallIconUrl(final Game game) {
		if(null == game)
			return null;

		final String address = game.icon_url;
		if(null == address)
			return null;

		final String corner = address.replace("games", "corners");
		final int index = corner.lastIndexOf(".");
		if(-1 != index) {
			final String preffix = corner.substring(0, index);
			final String postfix = corner.substring(index);
			return preffix + "-58-58" + postfix;	
		}
		else {
			// With no dot anywhere in the URL, the corner URL is returned without the size suffix.
			return corner;
		}
	}

	/**
	 * factory returns an empty Game. Each typed property's set and get cast the target to Game, so
	 * the property type must match the field's type.
	 */
	public static final PropertyClass getPropertyClass() {
		final PropertyClass klass = 
				new PropertyClass(Game.class, CLASS_NAME) {
			@Override
			public Property factory() {
				return new Game();
			}
		};

		final HashMap<String, AbstractProperty> props = klass.properties;
		props.put(ID, new StringProperty(ID) {
			@Override
			public void set(Property obj, String value)
			{
				((Game)obj).id = value;
			}

			@Override
			public String get(Property obj)
			{
				return ((Game)obj).id;
			}
		});

		props.put(NAME, new StringProperty(NAME) {

			@Override
			public void set(Property obj, String value)
			{
				((Game)obj).name = value;
			}

			@Override
			public String get(Property obj)
			{
				return ((Game)obj).name;
			}
		});

		props.put(ABBREVIATED_NAME, new StringProperty(ABBREVIATED_NAME) {

			@Override
			public void set(Property obj, String value)
			{
				((Game)obj).abbreviated_name = value;
			}

			@Override
			public String get(Property obj)
			{
				return ((Game)obj).abbreviated_name;
			}
		});

		props.put(DESCRIPTION, new StringProperty(DESCRIPTION) {

			@Override
			public void set(Property obj, String value)
			{
				((Game)obj).description = value;
			}

			@Override
			public String get(Property obj)
			{
				return ((Game)obj).description;
			}
		});


		props.put(ICON_URL, new StringProperty(ICON_URL) {

			@Override
			public void set(Property obj, String value)
			{
				((Game)obj).icon_url = value;
			}

			@Override
			public String get(Property obj)
			{
				return ((Game)obj).icon_url;
			}
		});

		props.put(RELEASE_DATE, new DateProperty(RELEASE_DATE) {

			@Override
			public void set(Property obj, Date value)
			{
				((Game)obj).release_date = value;
			}

			@Override
			public Date get(Property obj)
			{
				return ((Game)obj).release_date;
			}
		});

		props.put(BUNDLE_ID, new StringProperty(BUNDLE_ID) {

			@Override
			public void set(Property obj, String value)
			{
				((Game)obj).bundle_id = value;
			}

			@Override
			public String get(Property obj)
			{
				return ((Game)obj).bundle_id;
			}
		});

		props.put(PLAYED, new BooleanProperty(PLAYED) {

			@Override
			public void set(Property obj, boolean value)
			{
				((Game)obj).played = value;
			}

			@Override
			public boolean get(Property obj)
			{
				return ((Game)obj).played;
			}
		});

		// gained and totalActiveChallenges are ints and use IntProperty; played uses
		// BooleanProperty.
		props.put(GAINED, new IntProperty(GAINED) {

			@Override
			public void set(Property obj, int value)
			{
				((Game)obj).gained = value;
			}

			@Override
			public int get(Property obj)
			{
				return ((Game)obj).gained;
			}
		});

		props.put(BRAND, new StringProperty(BRAND) {

			@Override
			public void set(Property obj, String value)
			{
				((Game)obj).brand = value;
			}

			@Override
			public String get(Property obj)
			{
				return ((Game)obj).brand;
			}
		});

		props.put(PICTURE, new StringProperty(PICTURE) {

			@Override
			public void set(Property obj, String value)
			{
				((Game)obj).picture = value;
			}

			@Override
			public String get(Property obj)
			{
				return ((Game)obj).picture;
			}
		});

		// This is the one key whose field name differs, in camel case as totalActiveChallenges.
		props.put(TOTAL_ACTIVE_CHALLENGES, new IntProperty(TOTAL_ACTIVE_CHALLENGES) {

			@Override
			public void set(Property obj, int value)
			{
				((Game)obj).totalActiveChallenges = value;
			}

			@Override
			public int get(Property obj)
			{
				return ((Game)obj).totalActiveChallenges;
			}
		});

		return klass;
	}

	/**
	 * One page of games, whose cursors start at -1 and keep that value until a setter assigns one.
	 */
	public static final class CursorGames extends Property
	{
		public static final String CLASS_NAME = "CursorGames";
		/**
		 * GAMES is public while the cursor keys are private.
		 */
		public static final String GAMES = "games";
		private static final String NEXT_CURSOR = "next_cursor";
		private static final String PREV_CURSOR = "prev_cursor";
		private static final long serialVersionUID = 6230536215758541203L;
		public List<Game> games;
		public int nextCursor = -1;
		public int prevCursor = -1;

		public static final PropertyClass getResourceClass()
		{
			final PropertyClass klass = new PropertyClass(CursorGames.class, "CursorGames") {
				@Override
				public Property factory()
				{
					return new CursorGames();
				}
			};

			final HashMap<String, AbstractProperty> props = klass.properties;

			// ArrayProperty is given Game.class for its elements. The cast from List<?> to
			// List<Game> is unchecked, so element types are not verified at this point.
			props.put(GAMES, new ArrayProperty(Game.class) {

				@Override
				public void set(Property obj, List<?> values)
				{
					((CursorGames)obj).games = ((List<Game>)values);
				}

				@Override
				public List<? extends Property> get(Property obj)
				{
					return ((CursorGames)obj).games;
				}
			});

			// next_cursor and prev_cursor fill int fields through IntProperty, like the int fields
			// in Game's table.
			props.put(NEXT_CURSOR, new IntProperty(NEXT_CURSOR) {

				@Override
				public void set(Property obj, int value)
				{
					((CursorGames)obj).nextCursor = value;
				}

				@Override
				public int get(Property obj)
				{
					return ((CursorGames)obj).nextCursor;
				}
			});

			props.put(PREV_CURSOR, new IntProperty(PREV_CURSOR) {

				@Override
				public void set(Property obj, int value)
				{
					((CursorGames)obj).prevCursor = value;
				}

				@Override
				public int get(Property obj)
				{
					return ((CursorGames)obj).prevCursor;
				}
			});

			return klass;
		}
	}
}
