/*
 * Checks what the program has set up once ProgramBase has started it against the stubs: the main
 * window is showing with its shop box, and Main.etsy_connect holds the regions, the countries, and
 * a taxonomy tree whose nodes carry their full path. It also checks that the image cache folder
 * exists.
 */
package obvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import obvavel.data_types.etsy.EtsyTaxonomy;

class StartTest extends ProgramBase {

	@Test
	void startOpensTheMainWindowAndLoadsEtsysConstants() throws Exception {
		assertTrue(program_stage.isShowing());
		assertNotNull(fx(() -> program_stage.getScene().lookup("#cb_shops")));
		assertEquals(3, Main.etsy_connect.regions.size());
		assertTrue(Main.etsy_connect.countries_map.containsKey("DE"));
		//the taxonomy tree with the full path of each node
		EtsyTaxonomy beanies = Main.etsy_connect.taxonomy_map.get("101");
		assertEquals("Beanies & Winter Hats", beanies.name);
		// Three path entries for a node that is reached by picking three levels from the root.
		assertEquals(3, beanies.path.size());
		assertFalse(Main.etsy_connect.taxonomy.children.isEmpty());
		assertTrue(Main.image_cache.isDirectory());
	}
}
