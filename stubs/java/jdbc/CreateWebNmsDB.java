/*
 * Stand-in for the server framework's database helper, which can't be had: only parseURL,
 * which gives HOST and PORT of a "jdbc:<sub>://host:port/db?..." URL.
 */
package jdbc;

import java.net.URI;
import java.util.Properties;

public class CreateWebNmsDB {

    public Properties parseURL(String url)
    {
        URI uri = URI.create(url.substring("jdbc:".length()));
        Properties prop = new Properties();
        if (uri.getHost() != null) {
            prop.setProperty("HOST", uri.getHost());
        }
        if (uri.getPort() != -1) {
            prop.setProperty("PORT", String.valueOf(uri.getPort()));
        }
        return prop;
    }
}
