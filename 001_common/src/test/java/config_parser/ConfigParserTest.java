/*
 * Parses one line of device text into a map of ValueDescription keyed by lower-cased tag and
 * checks the indexed sub-values under each tag. It then rebuilds the map from the JSON text
 * createFullJSON produces and requires the original and rebuilt maps to give identical INI text.
 */
package config_parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import config_parser.converter.IniConverter;
import config_parser.json.JSONConverter;
import config_parser.parser.Parser;

class ConfigParserTest {

	@Test
	void deviceTextIsReadStoredAndExported() {
		// Each token splits at its dash: the tag before it is lower-cased with its index removed,
		// and the index picks the sub-value slot. TD-PK4 has no index and lands in slot 0, IE1:3-2
		// yields three sub-values including slot 3, and the trailing word adds no key, which
		// leaves six tags.
		Map<String, ValueDescription> config = Parser.parseConfig("EC2-5 mc1-0\r\nIE1:3-2 !!1-1234 NM1-\"Дом 5\" TD-PK4 мусор");
		assertEquals("5", config.get("ec").getSubValues().get(2).getValue());
		assertEquals("0", config.get("mc").getSubValues().get(1).getValue());
		assertEquals(3, config.get("ie").getSubValues().size());
		assertEquals("2", config.get("ie").getSubValues().get(3).getValue());
		assertEquals("1234", config.get("!!").getSubValues().values().iterator().next().getValue());
		assertEquals("Дом 5", config.get("nm").getSubValues().get(1).getValue());
		assertEquals("PK4", config.get("td").getSubValues().get(0).getValue());
		assertEquals(6, config.size());

		// as the device's json column keeps it
		Map<String, ValueDescription> stored = JSONConverter.convertJSONToMap(JSONConverter.createFullJSON(config.values()).toString());
		// The expected start puts [!!] ahead of [ec] although ec came first in the text, and
		// writes each sub-value as index=value with CRLF line ends.
		assertEquals(IniConverter.toIni(config), IniConverter.toIni(stored));
		assertTrue(IniConverter.toIni(stored).startsWith("[!!]\r\n1=1234\r\n[ec]\r\n2=5\r\n"));
	}
}
