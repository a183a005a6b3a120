package com.talvetro.gc.jsonparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvetro.gamecenter.resource.Account;
import com.talvetro.gamecenter.resource.Player;
import com.talvetro.gamecenter.resource.ServerError;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserFactoryTest {

    private static Object parse(int type, String body) throws Exception {
        return ParserFactory.createParser(type, body).parse();
    }

    @Test
    public void parsesAccountWithNestedObjectsAndServerError() throws Exception {
        Account a = (Account) parse(12, "{\"result\":{\"player\":{\"id\":\"7\",\"nickname\":\"小明\",\"gender\":1,"
                + "\"is_vip\":\"yes\",\"created\":\"1300000000\"},"
                + "\"security\":{\"phone\":\"13900000000\",\"is_password_ready\":1}}}");
        assertEquals("7", a.player.id);
        assertEquals("小明", a.player.nickname);
        assertEquals(1, a.player.gender);
        assertTrue(a.player.isVip);
        assertEquals(1300000000000L, a.player.created.getTime());
        assertEquals("13900000000", a.security.phone);
        assertTrue(a.security.isPasswordSet);
        assertNull(a.game);

        ServerError e = (ServerError) parse(800, "{\"result\":{\"err_detail\":\"原密码错误\"}}");
        assertEquals("原密码错误", e.errorDetail);
    }

    @Test
    public void primitivePropertiesConvertValuesAndRejectNonNumbers() throws Exception {
        Player p = (Player) parse(1, "{\"result\":{\"nickname\":null,\"is_vip\":\" YES \",\"is_friend\":\"no\","
                + "\"birthday\":\"soon\",\"points_rank\":\"2.5\",\"gender\":null}}");
        assertNull(p.nickname);
        assertTrue(p.isVip);
        assertFalse(p.isFriend);
        assertNull(p.birthday);
        assertEquals(2.5f, p.pointsRank, 0f);
        assertEquals(0, p.gender);
        try {
            parse(1, "{\"result\":{\"gender\":\"1.5\"}}");
            fail("a non-whole gender must be refused");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void refusesUnknownTypeAndBodyWithoutResult() throws Exception {
        try {
            ParserFactory.createParser(5, "{}");
            fail("type 5 has no parser");
        } catch (IllegalArgumentException expected) {
        }
        try {
            parse(12, "{\"player\":{\"id\":\"7\"}}");
            fail("a body without result must be refused");
        } catch (JSONException expected) {
        }
        assertNull(parse(12, ""));
    }
}
