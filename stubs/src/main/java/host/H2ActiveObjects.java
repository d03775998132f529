/*
 * Stand-in for the host's ActiveObjects: entities kept in a private in-memory H2 database over
 * one JDBC connection. A table per entity interface (named by @Table), an ID primary key, and a
 * column per getter, named as ActiveObjects names them (getUsersKeys -> USERS_KEYS).
 */
package host;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.java.ao.Entity;
import net.java.ao.Query;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * Each entity is a dynamic proxy whose Row handler reads its column from the database on every
 * getter call and holds setter values until save() writes them. A table is created the first time
 * any method names its type. Every database call runs under this object's lock on the single
 * connection.
 */
public class H2ActiveObjects implements ActiveObjects {
    private final Connection connection;
    private final Set<Class<?>> tablesMade = new HashSet<>();
    private int transactionDepth;

    public H2ActiveObjects() {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized <T extends Entity> T create(Class<T> type) {
        String sql = "INSERT INTO " + table(type) + " DEFAULT VALUES";
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                keys.next();
                return entity(type, keys.getInt(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public <T extends Entity> T[] find(Class<T> type) {
        return select(type, "SELECT ID FROM " + table(type) + " ORDER BY ID");
    }

    @Override
    public <T extends Entity> T[] find(Class<T> type, Query query) {
        return select(type, "SELECT ID FROM " + table(type) + " WHERE " + query.getWhereClause() + " ORDER BY ID",
                query.getWhereParams());
    }

    @Override
    public <T extends Entity> T get(Class<T> type, int id) {
        T[] found = select(type, "SELECT ID FROM " + table(type) + " WHERE ID = ?", id);
        return found.length == 0 ? null : found[0];
    }

    @Override
    public void delete(Entity... entities) {
        for (Entity entity : entities) {
            Row row = (Row) Proxy.getInvocationHandler(entity);
            update("DELETE FROM " + table(row.type) + " WHERE ID = ?", row.id);
        }
    }

    /** Runs the callback in one JDBC transaction; a call inside another just runs. */
    @Override
    public synchronized <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (transactionDepth > 0) {
            return callback.doInTransaction();
        }
        transactionDepth++;
        try {
            connection.setAutoCommit(false);
            T result = callback.doInTransaction();
            connection.commit();
            return result;
        } catch (RuntimeException | Error e) {
            rollback();
            throw e;
        } catch (SQLException e) {
            rollback();
            throw new IllegalStateException(e);
        } finally {
            transactionDepth--;
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void rollback() {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized <T extends Entity> T[] select(Class<T> type, String sql, Object... params) {
        List<T> found = new ArrayList<>();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                found.add(entity(type, rows.getInt(1)));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        @SuppressWarnings("unchecked")
        T[] result = (T[]) Array.newInstance(type, found.size());
        return found.toArray(result);
    }

    private synchronized Object value(Class<?> type, int id, String column) {
        try (PreparedStatement statement = prepare("SELECT " + column + " FROM " + table(type) + " WHERE ID = ?", id);
             ResultSet rows = statement.executeQuery()) {
            return rows.next() ? rows.getObject(1) : null;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void update(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }

    /** The table's name, made on first use with an ID key and a text column per getter. */
    private synchronized String table(Class<?> type) {
        // An entity without @Table throws NullPointerException here, whereas ActiveObjects derives
        // a table name from the interface. The name is also used exactly as given, without the
        // prefix ActiveObjects adds to each plugin's tables.
        String name = type.getAnnotation(Table.class).value();
        if (tablesMade.add(type)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE " + name + " (ID INT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY");
            for (Method method : type.getMethods()) {
                if (method.getName().startsWith("get") && method.getParameterCount() == 0 && !method.getName().equals("getID")) {
                    StringLength length = method.getAnnotation(StringLength.class);
                    // Every getter becomes a text column here, whereas ActiveObjects types each
                    // column by its getter's return type.
                    sql.append(", ").append(column(method.getName()))
                            .append(length != null && length.value() == StringLength.UNLIMITED ? " VARCHAR" : " VARCHAR(255)");
                }
            }
            update(sql.append(")").toString());
        }
        return name;
    }

    /** getUsersKeys and setUsersKeys -> USERS_KEYS. */
    private static String column(String accessor) {
        return accessor.substring(3).replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
    }

    private <T extends Entity> T entity(Class<T> type, int id) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new Row(type, id)));
    }

    /** One row: getters read it, setters hold values until save() writes them. */
    private class Row implements InvocationHandler {
        private final Class<?> type;
        private final int id;
        private final Map<String, Object> unsaved = new LinkedHashMap<>();

        Row(Class<?> type, int id) {
            this.type = type;
            this.id = id;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (name.equals("getID")) {
                return id;
            } else if (name.equals("save")) {
                for (Map.Entry<String, Object> entry : unsaved.entrySet()) {
                    update("UPDATE " + table(type) + " SET " + entry.getKey() + " = ? WHERE ID = ?", entry.getValue(), id);
                }
                unsaved.clear();
                return null;
            } else if (name.equals("equals")) {
                return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                        && Proxy.getInvocationHandler(args[0]) instanceof Row other && other.type == type && other.id == id;
            } else if (name.equals("hashCode")) {
                return type.hashCode() * 31 + id;
            } else if (name.equals("toString")) {
                return type.getSimpleName() + "#" + id;
            } else if (name.startsWith("set")) {
                unsaved.put(column(name), args[0]);
                return null;
            }
            String column = column(name);
            return unsaved.containsKey(column) ? unsaved.get(column) : value(type, id, column);
        }
    }
}
