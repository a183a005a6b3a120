/*
 * Holds a player's coin and bean amounts as floats. showCoins fetches them with a JsonRequest to
 * playercoins/show and passes the parsed Coins to a callback that may be null. getResourceClass
 * maps the JSON keys coins, beans and gift_beans to the three fields through FloatProperty setters
 * and getters.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.jsonparser.ParserFactory;
import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.FloatProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.request.JsonRequest;

import java.util.HashMap;

public class Coins extends Property {

	private static final long serialVersionUID = 6418383782349913074L;

	public static final String CLASS_NAME = "Coins";
	
	/**
	 * Each key is used both as the map key and as the FloatProperty name, so one constant keeps
	 * the two equal.
	 */
	private static final String KEY_COINS = "coins";
	
	private static final String KEY_BEANS = "beans";
	
	private static final String KEY_GIFT_BEANS = "gift_beans";
	
	/** 渠道玩家拥有的卓越币*/
	public float playerCoins;
	
	/** 玩家拥有的腰豆*/
	public float playerBeans;
	
	/** 玩家从游戏中可以得到的腰豆 */
	public float beansGifted;
	
	public interface ShowCallback extends RequestCallback {
		public void onSuccess(final Coins coins);
	}
	
	/**
	 * No parameters are sent. The TYPE_COINS parser must produce a Coins, or the cast in onSuccess
	 * throws.
	 */
	public static final void showCoins(final ShowCallback cb) {
		new JsonRequest() {

			@Override
			public String getPath() {
				return "playercoins/show";
			}

			@Override
			public HashMap<String, String> getData() {
				return null;
			}

			@Override
			public void onFail(String msg) {
				if(null != cb)
					cb.onFail(msg);
			}

			@Override
			public void onSuccess(Object object) {
				if(null != cb)
					cb.onSuccess((Coins)object);
			}

			@Override
			public int getParserType() {
				return ParserFactory.TYPE_COINS;
			}
			
		}.makeRequest();
	}

	public static final PropertyClass getResourceClass()
	  {
	    // factory returns an empty Coins whose three amounts start at 0 until a setter assigns
	    // them.
	    final PropertyClass klass = new PropertyClass(Coins.class, "Coins") {
	      @Override
	      public Property factory()
	      {
	        return new Coins();
	      }
	    };

	    final HashMap<String, AbstractProperty> props = klass.properties;

	    // Field names differ from keys: coins fills playerCoins and gift_beans fills beansGifted,
	    // so renaming a field does not change the JSON key.
	    props.put(KEY_COINS, new FloatProperty(KEY_COINS) {

	      @Override
	      public void set(final Property obj, final float value)
	      {
	        ((Coins)obj).playerCoins = value;
	      }

	      @Override
	      public float get(final Property obj)
	      {
	        return ((Coins)obj).playerCoins;
	      }
	    });

	    props.put(KEY_BEANS, new FloatProperty(KEY_BEANS) {

	      @Override
	      public void set(final Property obj, final float value)
	      {
	        ((Coins)obj).playerBeans = value;
	      }

	      @Override
	      public float get(final Property obj)
	      {
	        return ((Coins)obj).playerBeans;
	      }
	    });

	    // The get and set methods cast the target to Coins, so this table applies only to Coins
	    // instances.
	    props.put(KEY_GIFT_BEANS, new FloatProperty(KEY_GIFT_BEANS) {

	      @Override
	      public void set(final Property obj, final float value)
	      {
	        ((Coins)obj).beansGifted = value;
	      }

	      @Override
	      public float get(final Property obj)
	      {
	        return ((Coins)obj).beansGifted;
	      }
	    });

	    return klass;
	  }
}
