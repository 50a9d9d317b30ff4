/*
 * Stand-in for LitePal's org.litepal.crud.DataSupport, which no registry serves. A model class
 * extends it; its fields of type int, long, float, double, boolean and String are the columns of
 * a table named after the class, and its field named "id" (any case) is the row id. Only the
 * members the app calls: save, delete, find and findAll.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class DataSupport {
    /**
     * Inserts the row, or updates it when the model already has an id. The id of a new row is
     * written back into the model.
     */
    public boolean save() {
        SQLiteDatabase db = database(getClass());
        Field idField = idField(getClass());
        long id = getId(this, idField);
        ContentValues values = new ContentValues();
        try {
            for (Field field : columns(getClass())) {
                if (field.equals(idField))
                    continue;
                Object value = field.get(this);
                if (value == null)
                    values.putNull(field.getName());
                else if (value instanceof Boolean)
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                else if (value instanceof String)
                    values.put(field.getName(), (String) value);
                else if (value instanceof Float || value instanceof Double)
                    values.put(field.getName(), ((Number) value).doubleValue());
                else
                    values.put(field.getName(), ((Number) value).longValue());
            }
            if (id > 0 && db.update(table(getClass()), values, "id = ?", new String[]{String.valueOf(id)}) > 0)
                return true;
            long newId = db.insert(table(getClass()), null, values);
            if (newId == -1)
                return false;
            setId(this, idField, newId);
            return true;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the saved row and returns the number of rows deleted (0 for a model never saved).
     */
    public int delete() {
        Field idField = idField(getClass());
        long id = getId(this, idField);
        if (id <= 0)
            return 0;
        int rows = database(getClass()).delete(table(getClass()), "id = ?", new String[]{String.valueOf(id)});
        setId(this, idField, 0);
        return rows;
    }

    /**
     * The model saved under the id, or null.
     */
    public static <T> T find(Class<T> modelClass, long id) {
        List<T> found = query(modelClass, "id = ?", new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Every saved model of the class, in the order they were first saved.
     */
    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null);
    }

    private static <T> List<T> query(Class<T> modelClass, String selection, String[] args) {
        List<T> models = new ArrayList<>();
        Cursor cursor = database(modelClass).query(table(modelClass), null, selection, args, null, null, "id");
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            Field idField = idField(modelClass);
            while (cursor.moveToNext()) {
                T model = constructor.newInstance();
                for (Field field : columns(modelClass)) {
                    int index = cursor.getColumnIndex(field.equals(idField) ? "id" : field.getName());
                    if (index < 0 || cursor.isNull(index))
                        continue;
                    Class<?> type = field.getType();
                    if (type == String.class)
                        field.set(model, cursor.getString(index));
                    else if (type == int.class || type == Integer.class)
                        field.set(model, cursor.getInt(index));
                    else if (type == long.class || type == Long.class)
                        field.set(model, cursor.getLong(index));
                    else if (type == float.class || type == Float.class)
                        field.set(model, cursor.getFloat(index));
                    else if (type == double.class || type == Double.class)
                        field.set(model, cursor.getDouble(index));
                    else if (type == boolean.class || type == Boolean.class)
                        field.set(model, cursor.getInt(index) != 0);
                }
                models.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return models;
    }

    private static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase();
    }

    /**
     * The stored fields of the model, from the model class up to DataSupport.
     */
    private static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                Class<?> type = field.getType();
                if (type.isPrimitive() && type != char.class && type != byte.class && type != short.class
                        || type == String.class || type == Integer.class || type == Long.class
                        || type == Float.class || type == Double.class || type == Boolean.class) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field idField(Class<?> modelClass) {
        for (Field field : columns(modelClass)) {
            if (field.getName().equalsIgnoreCase("id"))
                return field;
        }
        return null;
    }

    private static long getId(Object model, Field idField) {
        try {
            return idField == null || idField.get(model) == null ? 0 : ((Number) idField.get(model)).longValue();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setId(Object model, Field idField, long id) {
        if (idField == null)
            return;
        try {
            if (idField.getType() == int.class || idField.getType() == Integer.class)
                idField.set(model, (int) id);
            else
                idField.set(model, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The database, with the model's table created if it is not there yet.
     */
    private static SQLiteDatabase database(Class<?> modelClass) {
        SQLiteDatabase db = LitePal.getDatabase();
        // Real LitePal builds its tables from the classes listed in litepal.xml and alters them
        // when that file's version goes up. This stub runs this CREATE statement on every save,
        // delete and query, so a table is built only when its model is first used. Because of IF
        // NOT EXISTS, a field added to a model after its table exists never becomes a column, and
        // the save that follows fails in SQLite on the unknown column.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(modelClass)
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        Field idField = idField(modelClass);
        for (Field field : columns(modelClass)) {
            if (field.equals(idField))
                continue;
            Class<?> type = field.getType();
            String sqlType = type == String.class ? "TEXT"
                    : type == float.class || type == Float.class || type == double.class || type == Double.class ? "REAL"
                    : "INTEGER";
            sql.append(", ").append(field.getName()).append(' ').append(sqlType);
        }
        db.execSQL(sql.append(')').toString());
        return db;
    }
}
