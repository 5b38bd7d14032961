package smpo.server.sync;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.postgresql.util.PGobject;

import smpo.common.toolbox.AtomTime;
import smpo.server.factory.Settings;
import smpo.server.toolbox.DB;
import smpo.server.toolbox.PGType;

/**
 * Строка данных в клиент-серверных блоках синхронизации
 */
public class SyncSeed implements Serializable {

	/** Номер записи для времени синхронизации */
	public long syncID = -1L;

	/** Гнездо данной синхронизации */
	public String nest = Settings.getInstance().get("server.address", "");

	/** Таблица в БД */
	public String tableName = "";

	/** Операция */
	public SyncOperation operation = SyncOperation.INSERT;

	/** Флаг состояния: запись не была применена */
	public static final int STATE_SKIPPED = 0x01;

	/** Дата создания записи */
	public Timestamp date = new Timestamp(0L);

	/** Состояние */
	public int state = 0;

	/** Строка в виде списка колонок */
	public List<Record> data = new ArrayList<Record>();

	/** Структура колонки */
	public static class Record {

		/** Наименование колонки */
		public String name = "";

		/** Тип данных */
		public String type = "";

		/** Длина значения */
		public int len = 0;

		/** Данные */
		public Object data;
	}

	/**
	 * Формирует атом для передачи
	 * @param tableName Имя таблицы
	 * @param rs Строка набора
	 * @throws IOException Ошибка ввода-вывода
	 * @throws SQLException Ошибка БД
	 */
	public SyncSeed(String tableName, ResultSet rs) throws IOException, SQLException {
		this.tableName = tableName;
		operation = SyncOperation.INSERT;
		date = AtomTime.currentTime();
		data = fillColumnsList(createColumnsList(tableName), rs);
	}

	/**
	 * Восстанавливает запись из смпо-пакета
	 * @param in Поток ввода
	 * @throws IOException Ошибка ввода-вывода
	 */
	public SyncSeed(DataInputStream in) throws IOException {
		tableName = in.readUTF();
		syncID = in.readLong();
		nest = in.readUTF();
		operation = SyncOperation.values()[in.readInt()];
		date = new Timestamp(in.readLong());
		int dataLength = in.readInt();
		if (dataLength > 0) {
			byte[] packet = new byte[dataLength];
			in.readFully(packet, 0, dataLength);
			data = recallRecord(packet);
		}
	}

	/**
	 * Записывает данные в формате смпо-пакета
	 * @param outWriter Поток вывода
	 * @throws IOException Ошибка ввода-вывода
	 * @return Кол-во записанных байт
	 */
	public long writePacket(DataOutputStream outWriter) throws IOException {
		outWriter.writeUTF(tableName);
		outWriter.writeLong(syncID);
		outWriter.writeUTF(nest);
		outWriter.writeInt(operation.ordinal());
		outWriter.writeLong(date.getTime());
		byte[] packet = packRecord();
		if (packet != null && packet.length > 0) {
			outWriter.writeInt(packet.length);
			outWriter.write(packet);
		} else {
			outWriter.writeInt(0);
		}

		return 2 + tableName.getBytes("UTF-8").length +
			8 +
			2 + nest.getBytes("UTF-8").length +
			4 +
			8 +
			4 +
			((packet != null && packet.length > 0) ? packet.length : 0);
	}

	/**
	 * Восстанавливает запись после передачи
	 * @param packet Упакованные данные
	 * @return Массив восстановленных записей
	 * @throws IOException Ошибка ввода/вывода
	 */
	public List<Record> recallRecord(byte[] packet) throws IOException {
		List<Record> struct = new ArrayList<Record>(0);
		if (packet != null && packet.length > 0) {
			ByteArrayInputStream baStream = new ByteArrayInputStream(packet);
			DataInputStream in = new DataInputStream(baStream);

			while (in.available() > 0) {
				Record rec = new Record();
				rec.name = in.readUTF();
				rec.type = in.readUTF();

				switch (rec.type.split("\\@")[0]) {
					case "bigint":
						rec.data = in.readLong();
						break;
					case "integer":
						rec.data = in.readInt();
						break;
					case "double":
						rec.data = in.readDouble();
						break;
					case "double precision":
						rec.data = in.readDouble();
						break;
					case "float":
						rec.data = in.readFloat();
						break;
					case "character varying":
						rec.data = in.readUTF();
						break;
					case "json": {
						int strlen = in.readInt();
						if (strlen > 0) {
							byte[] p = new byte[strlen];
							in.read(p, 0, strlen);
							rec.data = new String(p);
						} else {
							rec.data = null;
						}
						// пропускаем пустую строку, которую пишет packRecord
						in.readUTF();
					}
					break;
					case "text":
						rec.data = in.readUTF();
						break;
					case "uuid":
						rec.data = in.readUTF();
						break;
					case "timestamp with time zone": {
						// packRecord пишет NULL как Long.MIN_VALUE
						long t = in.readLong();
						rec.data = (t == Long.MIN_VALUE) ? null : new Timestamp(t);
					}
					break;
					case "date": {
						long t = in.readLong();
						rec.data = (t == Long.MIN_VALUE) ? null : new Date(t);
					}
					break;
					case "bytea": {
						int len = in.readInt();
						if (len > 0) {
							byte[] p = new byte[len];
							in.read(p, 0, len);
							rec.data = p;
						}
					}
					break;
					case "USER-DEFINED":
						rec.data = in.readUTF();
						break;
				}

				struct.add(rec);
			}
		}
		return struct;
	}

	/**
	 * Обновляет значение в принимающей бд
	 * @param db Коннект к удаленной бд
	 * @throws IOException Ошибка ввода-вывода
	 * @throws SQLException Ошибка БД
	 * @return Результат выполнения
	 */
	public boolean apply(Connection db) throws IOException, SQLException {
		boolean ret = true;

		String query = "";
		// формируем запрос на сохранение записи

		List<Record> keyf = getKeyColumns(db);
		List<Record> param = new ArrayList<Record>();

		if (operation != SyncOperation.EXECUTE) {
			String keys = "";
			String vals = "";
			String when = "";

			switch (operation) {
				case INSERT:
				case UPDATE:
					if (data.size() > 0 && hasTableColumns(db)) {
						if (operation == SyncOperation.UPDATE || exists(db)) {
							// если запись существет
							// переконструируем список колонок чтобы форма была UPDATE table SET c1=v1,c2=v2 WHERE k1=v1 AND k2=v2
							for (Record r : data) {
								if (!keyf.contains(r)) {
									if (!keys.isEmpty()) {
										keys += ",";
									}
									keys += r.name;
									keys += "=?";
									param.add(r);
								}
							}
							for (Record r : keyf) {
								if (!when.isEmpty()) {
									when += " AND ";
								}
								when += r.name;
								when += "=?";
								param.add(r);
							}
							query = when.isEmpty() ? "" : "UPDATE " + tableName + " SET " + keys + " WHERE " + when;
						} else {
							// если записи не существует, то вставляем как новую
							for (Record r : data) {
								if (!keys.isEmpty()) {
									keys += ",";
									vals += ",";
								}
								keys += r.name;
								vals += "?";
								param.add(r);
							}
							query = "INSERT INTO " + tableName + "(" + keys + ") VALUES (" + vals + ");";
						}
					}
					break;
				case DELETE:
					if (exists(db)) {
						for (Record r : keyf) {
							if (!when.isEmpty()) {
								when += " AND ";
							}
							when += r.name;
							when += "=?";
							param.add(r);
						}
						query = "DELETE FROM " + tableName + " WHERE " + when;
					}
					break;
			}
		}

		if (query.length() > 0) {
			int i = 0;
			try (PreparedStatement ps = db.prepareStatement(query)) {
				int pos = 1;
				for (Record r : param) {
					String fn = r.type.split("\\@")[0];

					// если поле строковое и прилетел простой объект, то приводим его к целевому типу
					if (fn.equals("USER-DEFINED") || fn.equals("json")) {
						if (r.data instanceof PGobject) {
							ps.setObject(pos++, r.data);
						} else {
							// если колонка стринг, то преобразовываем значение к целевому типу
							ps.setObject(pos++, new PGType(r.type.split("\\@")[1]).value((String) r.data));
						}
					} else {
						ps.setObject(pos++, r.data);
					}
				}
				ps.executeUpdate();
			} catch (SQLException ex) {
				System.out.println(query);
				for (Object o : param) {
					System.out.print("[" + o + "] ");
				}
				System.out.println();
				ex.printStackTrace(System.err);
				state |= SyncSeed.STATE_SKIPPED;
				ret = false;
			}
		} else {
			state |= SyncSeed.STATE_SKIPPED;
			ret = false;
		}
		return ret;
	}

	/**
	 * Проверяет, что все колонки записи есть в таблице
	 * @param db Соединение с базой
	 * @return true если все колонки найдены
	 * @throws SQLException Ошибка базы данных
	 */
	private boolean hasTableColumns(Connection db) throws SQLException {
		Set<String> names = new HashSet<String>();
		try (PreparedStatement st = db.prepareStatement(
			"SELECT a.attname FROM pg_attribute a " +
				"WHERE a.attrelid = ?::regclass " +
				"AND a.attnum > 0 " +
				"AND NOT a.attisdropped;"
		)) {
			st.setString(1, tableName);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					names.add(rs.getString("attname"));
				}
			}
		}
		for (Record r : data) {
			if (!names.contains(r.name)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Проверка наличия записи в базе
	 * @param db Соединение с базой
	 * @return true если ключ существует
	 * @throws SQLException Ошибка базы данных
	 */
	public boolean exists(Connection db) throws SQLException {
		String query = null;
		for (Record r : getKeyColumns(db)) {
			if (query == null) {
				query = "SELECT " + r.name + " FROM " + tableName + " WHERE " + r.name + " = ? ";
			} else {
				query += "AND " + r.name + " = ? ";
			}
		}

		if (query == null) {
			return false;
		}

		try (PreparedStatement ps = db.prepareStatement(query)) {
			int pos = 1;
			for (Record r : getKeyColumns(db)) {
				// если колонка стринг, то преобразовываем значение к целевому типу
				if (r.type.split("\\@")[0].equals("USER-DEFINED") && !(r.data instanceof PGobject)) {
					ps.setObject(pos++, new PGType(r.type.split("\\@")[1]).value((String) r.data));
				} else {
					ps.setObject(pos++, r.data);
				}
			}
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Формирует информацию о структуре таблицы
	 * @param tableName Имя таблицы
	 * @throws SQLException Ошибка БД
	 * @return Информация о структуре таблицы
	 */
	private List<Record> createColumnsList(String tableName) throws SQLException {
		List<Record> list = new ArrayList<Record>();

		String schema = Settings.getInstance().get("db.schema", "");

		try (PreparedStatement st = DB.connect("sync").prepareStatement(
			"SELECT c.column_name, c.data_type, c.udt_name " +
				"  FROM information_schema.TABLES t, information_schema.COLUMNS c  " +
				"  WHERE t.table_name = c.table_name " +
				"  AND t.table_schema = c.table_schema " +
				"  AND t.table_schema = ? " +
				"  AND t.table_name = ? " +
				"  ORDER BY c.ordinal_position;"
		)) {
			st.setString(1, schema.isEmpty() ? "public" : schema);
			st.setString(2, tableName);
			try (ResultSet cr = st.executeQuery()) {
				while (cr.next()) {
					Record r = new Record();
					r.name = cr.getString("column_name");
					r.type = cr.getString("data_type") + "@" + cr.getString("udt_name");
					list.add(r);
				}
			}
		}
		return list;
	}

	/**
	 * Заполняет массив атома данными
	 * @param list Список колонок
	 * @param rs Набор строки по запросу
	 * @throws SQLException Ошибка БД
	 * @return Заполненные данными колонки (дублируя list)
	 */
	private List<Record> fillColumnsList(List<Record> list, ResultSet rs) throws SQLException {
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));

		// перебираем каждый столбец возвращенной строки
		for (Record r : list) {
			switch (r.type.split("\\@")[0]) {
				case "bigint":
					r.data = rs.getLong(r.name);
					break;
				case "integer":
					r.data = rs.getInt(r.name);
					break;
				case "double":
					r.data = rs.getDouble(r.name);
					break;
				case "float":
					r.data = rs.getFloat(r.name);
					break;
				case "double precision":
					r.data = rs.getDouble(r.name);
					break;
				case "character varying":
					r.data = rs.getString(r.name);
					break;
				case "text":
					r.data = rs.getString(r.name);
					break;
				case "json":
					r.data = (rs.getObject(r.name) == null) ? null : ((PGobject) rs.getObject(r.name)).getValue();
					break;
				case "uuid":
					r.data = rs.getObject(r.name);
					break;
				case "timestamp with time zone":
					r.data = rs.getTimestamp(r.name, cal);
					break;
				case "date":
					r.data = rs.getDate(r.name);
					break;
				case "bytea":
					r.data = rs.getBytes(r.name);
					break;
				case "USER-DEFINED":
					r.data = rs.getString(r.name);
					break;
			}
		}
		return list;
	}

	/**
	 * Возвращает колонку по имени
	 * @param name Имя колонки
	 * @return Колонка, найденная по наименованию
	 */
	public Record getColumn(String name) {
		// перебираем данные, чтобы найти значение ключа
		for (Record r : data) {
			if (r.name.equals(name)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Возвращает ключи записи
	 * @param db Соединение с базой
	 * @return Ключи записи
	 * @throws SQLException Ошибка базы данных
	 */
	public List<Record> getKeyColumns(Connection db) throws SQLException {
		List<Record> list = new ArrayList<Record>();
		try (PreparedStatement st = db.prepareStatement(
			"SELECT a.attname, format_type(a.atttypid, a.atttypmod) AS data_type " +
				"FROM pg_index i " +
				"JOIN pg_attribute a ON a.attrelid = i.indrelid " +
				"AND a.attnum = ANY(i.indkey) " +
				"WHERE i.indrelid = ?::regclass " +
				"AND i.indisprimary;"
		)) {
			st.setString(1, tableName);
			ResultSet rs = st.executeQuery();

			while (rs.next()) {
				Record r = getColumn(rs.getString("attname"));
				if (r != null) {
					list.add(r);
				}
			}
		}
		return list;
	}

	/**
	 * Упаковывает данные записи в массив
	 * @throws IOException Ошибка ввода-вывода
	 * @return Упакованные данные
	 */
	public byte[] packRecord() throws IOException {
		ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
		DataOutputStream outWriter = new DataOutputStream(bufStream);
		for (Record r : data) {
			outWriter.writeUTF(r.name);
			outWriter.writeUTF(r.type);

			switch (r.type.split("\\@")[0]) {
				case "bigint":
					outWriter.writeLong((Long) r.data);
					break;
				case "integer":
					outWriter.writeInt((Integer) r.data);
					break;
				case "double":
					outWriter.writeDouble((Double) r.data);
					break;
				case "float":
					outWriter.writeFloat((Float) r.data);
					break;
				case "double precision":
					outWriter.writeDouble((Double) r.data);
					break;
				case "character varying":
					String s = (String) r.data;
					outWriter.writeUTF((s == null) ? "" : s);
					break;
				case "text":
					s = (String) r.data;
					outWriter.writeUTF((s == null) ? "" : s);
					break;
				case "json":
					byte[] bs = (r.data == null) ? null : ((String) r.data).getBytes();
					if (bs != null) {
						outWriter.writeInt(bs.length);
						if (bs.length > 0) {
							outWriter.write(bs, 0, bs.length);
						}
					} else {
						outWriter.writeInt(0);
					}
					s = (String) r.data;
					outWriter.writeUTF("");
					break;
				case "uuid":
					Object uuid = r.data;
					outWriter.writeUTF((uuid == null) ? "" : uuid.toString());
					break;
				case "timestamp with time zone":
					Timestamp t = (Timestamp) r.data;
					outWriter.writeLong((t == null) ? Long.MIN_VALUE : t.getTime());
					break;
				case "date":
					Date d = (Date) r.data;
					outWriter.writeLong((d == null) ? Long.MIN_VALUE : d.getTime());
					break;
				case "bytea":
					byte[] b = (byte[]) r.data;
					if (b != null) {
						outWriter.writeInt(b.length);
						if (b.length > 0) {
							outWriter.write(b, 0, b.length);
						}
					} else {
						outWriter.writeInt(0);
					}
					break;
				case "USER-DEFINED":
					s = (String) r.data;
					outWriter.writeUTF((s == null) ? "" : s);
					break;
			}
		}
		return bufStream.toByteArray();
	}

	@Override
	public String toString() {
		String str = "";
		str = tableName + " Op:" + operation;
		for (Record r : data) {
			str += " " + r.name + "=" + r.data;
		}
		return str;
	}
}
