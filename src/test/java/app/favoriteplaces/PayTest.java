/*
 * Checks the Pay helpers that clean a phone number and a message. A number loses its spaces,
 * dashes and +, and a leading 0 or 0046 becomes 46. It is then accepted only as a 46 number of 10
 * to 12 digits, and vippsNumber adds a +.
 */
package app.favoriteplaces;

import static org.junit.Assert.*;

import org.junit.Test;

public class PayTest {

    @Test
    public void swishNumberNormalizesSwedishNumbers() {
        assertEquals("46701234567", Pay.swishNumber("+46 70-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("070-123 45 67"));
        assertEquals("46701234567", Pay.swishNumber("0046 70 123 45 67"));
        assertEquals("4612345678", Pay.swishNumber("4612345678"));
        assertEquals("461234567890", Pay.swishNumber("461234567890"));
        for (String bad : new String[]{null, "", "461234567", "4612345678901", "4712345678", "abc"}) {
            assertEquals(String.valueOf(bad), "", Pay.swishNumber(bad));
        }
    }

    @Test
    public void vippsNumberIsSwishNumberWithPlus() {
        assertEquals("+46701234567", Pay.vippsNumber("070-123 45 67"));
        assertEquals("", Pay.vippsNumber("12"));
    }

    @Test
    public void cleanMessageKeepsSafeCharactersUpTo50() {
        // The removed characters are not replaced and spaces are not collapsed, which leaves the
        // double space after "Tack".
        assertEquals("Tack  hej åäö! 3 (ok)?", Pay.cleanMessage("  Tack & \"hej\" åäö! <3 (ok)?\\ "));
        assertEquals("a".repeat(50), Pay.cleanMessage("a".repeat(60)));
        // The cut to 50 comes before trimming: the first 50 characters are a space and 49 b's, so
        // 49 remain.
        assertEquals("b".repeat(49), Pay.cleanMessage(" " + "b".repeat(60)));
        assertEquals("", Pay.cleanMessage(null));
    }
}
