package brs.props;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.props.PropCat;
import anne.props.PropD;
import anne.props.Props;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Settings as ANNE.loadProperties builds them: node.properties over conf/node-default.properties. */
class PropertyServiceImplTest {

    private static Properties shippedDefaults() throws IOException {
        Properties defaults = new Properties();
        try (InputStream in = new FileInputStream("conf/node-default.properties")) {
            defaults.load(in);
        }
        return defaults;
    }

    private static PropertyService withUserFile(String nodeProperties) throws IOException {
        Properties properties = new Properties(shippedDefaults());
        properties.load(new StringReader(nodeProperties));
        return new PropertyServiceImpl(properties);
    }

    @Test
    void defaultsComeFromTheDefaultFileAndNodePropertiesOverridesThem() throws IOException {
        PropertyService untouched = withUserFile("");
        assertEquals(9150, untouched.getInt(Props.TOR_SOCKS_PORT));
        assertTrue(untouched.getBoolean(Props.MEMPOOL));
        assertEquals("jdbc:mariadb://127.0.0.1:3306/annedb_testnet", untouched.getString(Props.DB_URL));
        assertTrue(untouched.getStringList(Props.SMTP_DOMAINS).isEmpty());

        PropertyService user = withUserFile("node.TOR_SOCKS_PORT = 9250\nnode.MEMPOOL=off\n"
                + "node.SMTP_DOMAINS=a.example; b.example;\n");
        assertEquals(9250, user.getInt(Props.TOR_SOCKS_PORT));
        assertFalse(user.getBoolean(Props.MEMPOOL));
        assertEquals(List.of("a.example", "b.example"), user.getStringList(Props.SMTP_DOMAINS));
        assertEquals(9151, user.getInt(Props.TOR_CONTROL_PORT));
    }

    @Test
    void aMalformedValueFallsBackToTheSettingsDefault() throws IOException {
        PropertyService user = withUserFile("node.TOR_SOCKS_PORT=91x50\nnode.MEMPOOL=maybe\n");
        assertEquals(9150, user.getInt(Props.TOR_SOCKS_PORT));
        assertTrue(user.getBoolean(Props.MEMPOOL));
    }

    @Test
    void everySettingHasItsDefaultInTheDefaultFile() throws IOException {
        Properties defaults = shippedDefaults();
        for (PropCat cat : Props.getAllCategories()) {
            for (PropD<?> pd : Props.getPropsByCategory(cat)) {
                Object def = pd.prop.getDefaultValue();
                if (def == null) {
                    assertFalse(defaults.containsKey(pd.key), pd.key);
                } else {
                    assertEquals(def.toString(), defaults.getProperty(pd.key), pd.key);
                }
            }
        }
    }
}
