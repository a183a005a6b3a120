/*
 * Models a player profile and, in the nested FriendsOrFollowers class, one page of a player list
 * with a cursor on either side. Each class has a getPropertyClass that builds a PropertyClass
 * descriptor: a factory for a blank instance and a map from string key to a typed accessor that
 * reads or writes one public field. The page's list entry names Player.class, which links the two
 * descriptors. copyPlayer overwrites every profile field of this object from another Player.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.ArrayProperty;
import com.talvetro.gc.property.BooleanProperty;
import com.talvetro.gc.property.DateProperty;
import com.talvetro.gc.property.FloatProperty;
import com.talvetro.gc.property.IntProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 用户
 * 
 */
public final class Player extends Property {
	public static final String CLASS_NAME = "Player";

	/**
	 * A page of players plus the cursors around it. Both cursors start at -1 until something sets
	 * them.
	 */
	public static final class FriendsOrFollowers extends Property {
		public static final String CLASS_NAME = "FriendsOrFollowers";
		public static final String KEY_PLAYER_LIST = "playerList";
		/**
		 * Keys are registered exactly as written, so the list uses camelCase playerList while the
		 * cursors use snake_case.
		 */
		private static final String NEXT_CURSOR = "next_cursor";
		private static final String PREV_CURSOR = "prev_cursor";

		private static final long serialVersionUID = -2317991141998222155L;

		public int next_cursor = -1;

		public int prev_cursor = -1;

		/**
		 * Stays null until the playerList accessor or a caller sets it.
		 */
		public List<Player> playerList;

		/**
		 * Builds a new page descriptor on each call, with two int cursors and the player list,
		 * each reached by its key.
		 */
		public static PropertyClass getPropertyClass() {
			// factory returns a page with both cursors at -1 and a null list.
			PropertyClass c = new PropertyClass(FriendsOrFollowers.class, CLASS_NAME) {
				@Override
				public Property factory() {
					return new FriendsOrFollowers();
				}
			};
			HashMap<String, AbstractProperty> ps = c.properties;
			ps.put(NEXT_CURSOR, new IntProperty(NEXT_CURSOR) {
				@Override
				public void set(Property t, int v) {
					((FriendsOrFollowers) t).next_cursor = v;
				}

				@Override
				public int get(Property t) {
					return ((FriendsOrFollowers) t).next_cursor;
				}
			});
			ps.put(PREV_CURSOR, new IntProperty(PREV_CURSOR) {
				@Override
				public void set(Property t, int v) {
					((FriendsOrFollowers) t).prev_cursor = v;
				}

				@Override
				public int get(Property t) {
					return ((FriendsOrFollowers) t).prev_cursor;
				}
			});
			// Unlike the scalar accessors, ArrayProperty is given the element class instead of a
			// key name, so the key exists only as the map entry. The setter casts the incoming
			// list unchecked to List<Player>. A list of another element type therefore fails only
			// later, when one of its elements is used as a Player.
			ps.put(KEY_PLAYER_LIST, new ArrayProperty(Player.class) {
				@Override
				public void set(Property t, List<?> vs) {
					((FriendsOrFollowers) t).playerList = (List<Player>) vs;
				}

				@Override
				public List<? extends Property> get(Property t) {
					return ((FriendsOrFollowers) t).playerList;
				}
			});
			return c;
		}
	}

	/**
	 * These are the map keys used in getPropertyClass. Several differ from the Java field names,
	 * for example total_friends maps to totalFriendsCount and is_vip to isVip.
	 */
	private static final String ID = "id";
	private static final String UUID = "uuid";
	private static final String NICKNAME = "nickname";
	private static final String GENDER = "gender";
	private static final String AVATAR_URL = "avatar_url";
	private static final String STATUS = "status";
	private static final String MESSAGE = "message";
	private static final String POINTS = "points";
	private static final String LEVEL = "level";
	private static final String IS_FRIEND = "is_friend";
	private static final String CREATED = "created";
	private static final String VIP_EXPIRE_DATE = "vip_expire_date";
	private static final String VIP_LEVEL = "vip_level";
	private static final String IS_VIP = "is_vip";
	private static final String CURRLEVEL_POINTS = "currlevel_points";
	private static final String NEXTLEVEL_POINTS = "nextlevel_points";
	private static final String POINTS_RANK = "points_rank";
	private static final String BIRTHDAY = "birthday";
	private static final String TOTAL_FRIENDS = "total_friends";
	private static final String TOTAL_GAMES = "total_games";
	private static final String TOTAL_ACTIVE_CHALLENGES = "total_active_challenges";
	/**
	 * 性别列表
	 */
	public static final String[] GENDER_STRINGS = { "保密", "男", "女" };

	private static final long serialVersionUID = -7118103227364831789L;

	/**
	 * ID
	 */
	public String id;

	/**
	 * 全球唯一用户ID
	 */
	public String uuid;

	/**
	 * 昵称
	 */
	public String nickname;

	/**
	 * 性别。 0:保密，1:男, 2:女。
	 */
	public int gender;

	/**
	 * 头像的URL地址
	 */
	public String avatarUrl;

	/**
	 * 状态
	 */
	public int status;

	/**
	 * 状态消息
	 */
	public String message;

	/**
	 * 当前总积分为多少
	 */
	public int points;

	/**
	 * 当前总积分所对应的等级
	 */
	public int level;

	/**
	 * 是否与我是好友关系
	 */
	public boolean isFriend;

	/**
	 * 用户账户创建日期
	 */
	public Date created;

	/**
	 * VIP级别
	 */
	public int vipLevel;

	/**
	 * VIP到期时间
	 */
	public Date vipExpireDate;

	/**
	 * 当前是否是VIP
	 */
	public boolean isVip;

	/**
	 * 当前等级下限积分
	 */
	public int currLevelPoints;

	/**
	 * 下一等级下限积分
	 */
	public int nextLevelPoints;

	/**
	 * 积分排名
	 */
	public float pointsRank;

	/**
	 * 生日
	 */
	public Date birthday;

	/**
	 * 好友个数
	 */
	public int totalFriendsCount;

	/**
	 * 参加游戏个数
	 */
	public int totalGamesCount;

	/**
	 * 正在参加的活动挑战数
	 */
	public int totalActiveChallengesCount;

	/**
	 * 拷贝一个用户的属性
	 * 
	 * @param p
	 *            源对象，不能为空
	 */
	public final void copyPlayer(Player p) {
		// The null check runs before any assignment, so a null source throws with this object
		// unchanged.
		if (p == null)
			throw new NullPointerException("can not copy a null Player");
		// Plain field assignment. Strings and Date objects are shared with the source, so mutating
		// created, vipExpireDate or birthday through a Date setter on one Player changes the other
		// too.
		this.id = p.id;
		this.uuid = p.uuid;
		this.nickname = p.nickname;
		this.gender = p.gender;
		this.avatarUrl = p.avatarUrl;
		this.status = p.status;
		this.message = p.message;
		this.points = p.points;
		this.level = p.level;
		this.isFriend = p.isFriend;
		this.created = p.created;
		this.vipExpireDate = p.vipExpireDate;
		this.vipLevel = p.vipLevel;
		this.isVip = p.isVip;
		this.currLevelPoints = p.currLevelPoints;
		this.nextLevelPoints = p.nextLevelPoints;
		this.pointsRank = p.pointsRank;
		this.birthday = p.birthday;
		this.totalFriendsCount = p.totalFriendsCount;
		this.totalGamesCount = p.totalGamesCount;
		this.totalActiveChallengesCount = p.totalActiveChallengesCount;
	}

	/**
	 * Builds a new descriptor on each call. Each of the 21 Player fields gets exactly one
	 * accessor, keyed by the constants above, in the same order as copyPlayer. Adding a field
	 * means adding a key constant, an entry here and a line in copyPlayer.
	 */
	public static final PropertyClass getPropertyClass() {
		// factory returns a Player with every field at its Java default: null strings and dates,
		// zero numbers, false flags.
		PropertyClass c = new PropertyClass(Player.class, CLASS_NAME) {
			@Override
			public Property factory() {
				return new Player();
			}
		};

		// Entries are put straight into the descriptor's own map. A second put under the same key
		// would replace the earlier accessor.
		HashMap<String, AbstractProperty> ps = c.properties;
		ps.put(ID, new StringProperty(ID) {
			@Override
			public void set(Property t, String v) {
				((Player) t).id = v;
			}

			@Override
			public String get(Property t) {
				return ((Player) t).id;
			}
		});

		ps.put(UUID, new StringProperty(UUID) {
			@Override
			public void set(Property t, String v) {
				((Player) t).uuid = v;
			}

			@Override
			public String get(Property t) {
				return ((Player) t).uuid;
			}
		});

		ps.put(NICKNAME, new StringProperty(NICKNAME) {
			@Override
			public void set(Property t, String v) {
				((Player) t).nickname = v;
			}

			@Override
			public String get(Property t) {
				return ((Player) t).nickname;
			}
		});

		// The setter stores the int unchecked. GENDER_STRINGS covers only 0 to 2, so indexing it
		// with any other stored value throws ArrayIndexOutOfBoundsException.
		ps.put(GENDER, new IntProperty(GENDER) {
			@Override
			public void set(Property t, int v) {
				((Player) t).gender = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).gender;
			}
		});

		ps.put(AVATAR_URL, new StringProperty(AVATAR_URL) {

			@Override
			public void set(Property t, String v) {
				((Player) t).avatarUrl = v;
			}

			@Override
			public String get(Property t) {
				return ((Player) t).avatarUrl;
			}
		});

		ps.put(STATUS, new IntProperty(STATUS) {
			@Override
			public void set(Property t, int v) {
				((Player) t).status = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).status;
			}
		});

		ps.put(MESSAGE, new StringProperty(MESSAGE) {
			@Override
			public void set(Property t, String v) {
				((Player) t).message = v;
			}

			@Override
			public String get(Property t) {
				return ((Player) t).message;
			}
		});

		// points holds the total. level has its own accessor and is not derived from points in
		// this class.
		ps.put(POINTS, new IntProperty(POINTS) {
			@Override
			public void set(Property t, int v) {
				((Player) t).points = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).points;
			}
		});

		ps.put(LEVEL, new IntProperty(LEVEL) {
			@Override
			public void set(Property t, int v) {
				((Player) t).level = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).level;
			}
		});

		ps.put(IS_FRIEND, new BooleanProperty(IS_FRIEND) {
			@Override
			public void set(Property t, boolean v) {
				((Player) t).isFriend = v;
			}

			@Override
			public boolean get(Property t) {
				return ((Player) t).isFriend;
			}
		});

		// Date accessors only move a Date object in and out of the field; no date parsing happens
		// in this class.
		ps.put(CREATED, new DateProperty(CREATED) {
			@Override
			public void set(Property t, Date v) {
				((Player) t).created = v;
			}

			@Override
			public Date get(Property t) {
				return ((Player) t).created;
			}
		});

		ps.put(VIP_EXPIRE_DATE, new DateProperty(VIP_EXPIRE_DATE) {
			@Override
			public void set(Property t, Date v) {
				((Player) t).vipExpireDate = v;
			}

			@Override
			public Date get(Property t) {
				return ((Player) t).vipExpireDate;
			}
		});

		ps.put(VIP_LEVEL, new IntProperty(VIP_LEVEL) {
			@Override
			public void set(Property t, int v) {
				((Player) t).vipLevel = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).vipLevel;
			}
		});

		// isVip is a plain flag set by its own key. Nothing here computes it from vipLevel or
		// vipExpireDate.
		ps.put(IS_VIP, new BooleanProperty(IS_VIP) {
			@Override
			public void set(Property t, boolean v) {
				((Player) t).isVip = v;
			}

			@Override
			public boolean get(Property t) {
				return ((Player) t).isVip;
			}
		});

		// currLevelPoints and nextLevelPoints are stored apart from points, and no code here
		// checks that points lies between them.
		ps.put(CURRLEVEL_POINTS, new IntProperty(CURRLEVEL_POINTS) {
			@Override
			public void set(Property t, int v) {
				((Player) t).currLevelPoints = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).currLevelPoints;
			}
		});

		ps.put(NEXTLEVEL_POINTS, new IntProperty(NEXTLEVEL_POINTS) {
			@Override
			public void set(Property t, int v) {
				((Player) t).nextLevelPoints = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).nextLevelPoints;
			}
		});

		// pointsRank is the only float field, so it alone uses FloatProperty.
		ps.put(POINTS_RANK, new FloatProperty(POINTS_RANK) {
			@Override
			public void set(Property t, float v) {
				((Player) t).pointsRank = v;
			}

			@Override
			public float get(Property t) {
				return ((Player) t).pointsRank;
			}
		});

		ps.put(BIRTHDAY, new DateProperty(BIRTHDAY) {
			@Override
			public void set(Property t, Date v) {
				((Player) t).birthday = v;
			}

			@Override
			public Date get(Property t) {
				return ((Player) t).birthday;
			}
		});

		ps.put(TOTAL_FRIENDS, new IntProperty(TOTAL_FRIENDS) {
			@Override
			public void set(Property t, int v) {
				((Player) t).totalFriendsCount = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).totalFriendsCount;
			}
		});

		ps.put(TOTAL_GAMES, new IntProperty(TOTAL_GAMES) {
			@Override
			public void set(Property t, int v) {
				((Player) t).totalGamesCount = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).totalGamesCount;
			}
		});

		ps.put(TOTAL_ACTIVE_CHALLENGES, new IntProperty(TOTAL_ACTIVE_CHALLENGES) {
			@Override
			public void set(Property t, int v) {
				((Player) t).totalActiveChallengesCount = v;
			}

			@Override
			public int get(Property t) {
				return ((Player) t).totalActiveChallengesCount;
			}
		});

		// Returns the filled descriptor. The FriendsOrFollowers descriptor comes from its own
		// getPropertyClass and is not added to this map.
		return c;
	}
}
