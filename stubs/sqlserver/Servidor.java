// Stand-in for SQL Server, which can't be had here: a JDBC driver for "jdbc:sqlserver-h2:<H2 database>" that keeps
// the data in H2 and runs the two procedures that the app calls, over two plain tables.
package sqlserver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.Properties;

public class Servidor extends org.h2.Driver {
    public static final String URL = "jdbc:sqlserver-h2:";

    static {
        try {
            DriverManager.registerDriver(new Servidor());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Hands each call on to H2, a procedure call "[NAME] arguments" run as the procedure's body. */
    static Object procedures(Object target, Class<?> type) {
        return Proxy.newProxyInstance(Servidor.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args[0] instanceof String) {
                args[0] = ((String) args[0]).replace("[RQS_GENERAR_PUNTO_CONTROL]", "SELECT lat_, lot_, nombre_lugar FROM punto_control")
                        .replaceAll("^\\[RQS_CRE_Location\\](.*)", "INSERT INTO marcacion VALUES ($1)");
            }
            try {
                Object result = method.invoke(target, args);
                return Statement.class.isAssignableFrom(method.getReturnType()) ? procedures(result, method.getReturnType()) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) return null;
        Connection connection = super.connect("jdbc:h2:" + url.substring(URL.length()), info);
        connection.createStatement().execute("CREATE TABLE IF NOT EXISTS punto_control (lat_ FLOAT, lot_ FLOAT, nombre_lugar VARCHAR);"
                + "CREATE TABLE IF NOT EXISTS marcacion (lat_ FLOAT, lot_ FLOAT, direccion VARCHAR, imei VARCHAR,"
                + " nombre VARCHAR, marcacion CHAR(1), numero VARCHAR, bateria VARCHAR, bateria_estado VARCHAR)");
        return (Connection) procedures(connection, Connection.class);
    }

    @Override
    public boolean acceptsURL(String url) { return url.startsWith(URL); }
}
