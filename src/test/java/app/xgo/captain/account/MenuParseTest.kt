/*
 * Feeds MenuParse.tiers and MenuParse.contact hand-written JSON and checks the parsed TiersData
 * and ContactData, covering defaults for missing or null fields and for blank strings.
 */
package app.xgo.captain.account

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MenuParseTest {
    @Test fun tiersAndContact() {
        val t = MenuParse.tiers(JSONObject("""{"tiers": [{"id": 1, "name": "a", "monthly_rides": 0},
            {"id": 3, "name": "c", "color": "#FFFFFF", "monthly_rides": 100, "office_pct": 8},
            {"id": 2, "name": "b", "monthly_rides": 40, "office_pct": null}],
            "month_rides": 12, "next": {"name": " ", "rides_left": null}}"""))
        // The tiers come back ordered 3, 2, 1 whatever the input order, and a blank next name
        // reads as null.
        assertEquals(listOf(3L, 2L, 1L), t.tiers.map { it.id })
        assertEquals(listOf("#FFFFFF", "#D4AF37", "#D4AF37"), t.tiers.map { it.color })
        assertEquals(listOf(8.0, null, null), t.tiers.map { it.officePct })
        assertTrue(t.enabled)
        assertNull(t.currentId)
        assertFalse(t.manual)
        assertNull(t.nextName)
        assertNull(t.ridesLeft)
        assertEquals(12, t.monthRides)
        // Without a tiers array the list is empty and both counts read as 0, while current
        // supplies the id and the manual flag.
        val cur = MenuParse.tiers(JSONObject("""{"enabled": false, "current": {"id": 2, "manual": true}, "next": {"name": "c", "rides_left": 88}}"""))
        assertEquals(TiersData(false, emptyList(), 2, true, 0, 0, "c", 88), cur)
        // A whitespace-only agency_name becomes null, as does an explicit null whatsapp.
        assertEquals(ContactData("011", null, null, null, "e@x.example", null),
            MenuParse.contact(JSONObject("""{"phone": "011", "whatsapp": null, "agency_name": "  ", "email": "e@x.example"}""")))
    }
}
