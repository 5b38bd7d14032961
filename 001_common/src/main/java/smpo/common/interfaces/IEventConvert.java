package smpo.common.interfaces;

import java.sql.SQLException;
import java.util.TimeZone;
import java.util.UUID;

import ru.solnovex.epps.toolbox.EPPSBuffer;

import smpo.common.exceptions.CodeNotFoundException;
import smpo.common.exceptions.TableNotFoundException;

/**
 * Maps a device's native code and type to the foreign code that the user sees.
 */
public interface IEventConvert
{
	public void actualize(IEventConvert ec);
	/**
	 * Применяет преобразование
	 * @throws java.sql.SQLException
	 * @throws TableNotFoundException
	 */
	public void applyConvert() throws SQLException, TableNotFoundException;
	/**
	 * Base, convert and preset identifiers are all long values.
	 */
	public long getBaseID();
	public String getBgColor();
	public String getColor();
	/**
	 * Преобразованное описание
	 * @return
	 */
	public String getComment();
	/**
	 * Уникальный идентификатор преобразователя
	 * @return
	 */
	public long getConvertID();
	/**
	 * Возвращает значение того кода, которое видит пользователь
	 * @return
	 */
	public int getForeignCode();
	public String getForeignQualifier();
	public String getImage();
	public String getMessage();
	/**
	 * Код, который присылает устройство
	 * @return
	 */
	public int getNativeCode();
	/**
	 * Тип кода, который присылает устройство
	 * @return
	 */
	public int getNativeType();
	/**
	 * Название типа кода, который присылает устройство
	 * @return
	 */
	public String getNativeTypeName();
	public long getPresetID();
	public boolean isBlocked();
	/**
	 * Some setters return IEventConvert for chaining. The color, image and message setters return
	 * void.
	 */
	public IEventConvert setBaseID(long baseID);
	public void setBgColor(String bgColor);
	public IEventConvert setBlocked(boolean blocked);
	public void setColor(String color);
	public IEventConvert setComment(String description);
	public IEventConvert setConvertID(long convertID);
	public IEventConvert setForeignCode(int foreignCode);
	public IEventConvert setForeignQualifier(String foreignQualifier);
	public void setImage(String image);
	public void setMessage(String message);
	/**
	 * Задаёт код, который присылает устройство
	 * @param nativeCode
	 */
	public IEventConvert setNativeCode(int nativeCode) throws SQLException, CodeNotFoundException;
	/**
	 * Setting the native code or type declares SQLException and CodeNotFoundException, so the
	 * assignment itself can fail.
	 */
	public IEventConvert setNativeType(int nativeType) throws SQLException, CodeNotFoundException;
	public IEventConvert setPresetID(long presetID);
	/**
	 * Возвращает true если для пакета найдено соответствие
	 * @param guid
	 * @param timestamp
	 * @param timeZone
	 * @param buffer
	 * @return
	 */
	public boolean apply(UUID guid, long timestamp, TimeZone timeZone, EPPSBuffer buffer);
	/**
	 * Возвращает пакет события
	 * @param timeZone
	 * @return
	 */
	public EPPSBuffer pack(TimeZone timeZone);
}
