// Stand-in for the host platform: runs the given SQL on an embedded in-memory H2 database created from db/standin-init.sql.
package kd.bos.db;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class DB {
    private static final String URL = "jdbc:h2:mem:standin;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;IGNORECASE=TRUE";
    private static boolean initialized;

    /**
     * The language is fixed here, while the platform's LocaleString gives the text of the current
     * user's language.
     */
    private DB() {
    }

    /**
     * The route argument is ignored, so every route reaches the same in-memory H2 database, while
     * the platform runs the SQL on the database that the route names.
     */
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        try (Connection con = connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql + ": " + e.getMessage(), e);
        }
    }

    private static synchronized Connection connection() throws SQLException {
        Connection con = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            initialized = true;
            try (InputStream in = DB.class.getClassLoader().getResourceAsStream("db/standin-init.sql");
                 Statement st = con.createStatement()) {
                if (in != null) {
                    String script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    for (String part : script.split(";")) {
                        if (!part.trim().isEmpty()) {
                            st.execute(part);
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        return con;
    }
}
