/*
 * Contract for a named, comparable table of event converters that map incoming codes, envelopes or
 * strings to their conversions. Each lookup throws ConvertNotFoundException instead of returning
 * null. Converters are exposed as one full list and also as separate enabled and disabled lists,
 * each with its own setter. The table carries flags, a lock and a deleted marker, and it can be
 * serialised to bytes in a chosen encoding.
 */
package smpo.common.interfaces;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import smpo.common.exceptions.ConvertNotFoundException;

public interface IEventTable extends Comparable<IEventTable>,
									 INested<IEventTable>,
									 IIdentifiable<IEventTable>
{
	/**
	 * Serialises the table to bytes in the named encoding, so callers must handle the XML parser,
	 * transformer and character-encoding exceptions it declares.
	 */
	public byte[] export(String encoding) throws TransformerConfigurationException,
												ParserConfigurationException,
												TransformerException,
												UnsupportedEncodingException,
												CharacterCodingException;
	public int getFlags();
	public String getName();
	/**
	 * These two report whether the table holds any blocked converters and whether it holds any
	 * unblocked ones.
	 */
	public boolean isBlockedExists();
	public boolean isLocked();
	public boolean isUnblockedExists();
	public void setFlags(int flags);
	public void setLocked(boolean locked);
	public void setName(String name);
	/**
	 * Возвращает конвертер события с данным кодом
	 * @param code
	 * @return
	 * @throws smpo.common.exceptions.ConvertNotFoundException
	 */
	public IEventConvert getConvert(int code) throws ConvertNotFoundException;
	/**
	 * Возвращает конвертер события со свойствами данного конверта
	 * @param envelope
	 * @return
	 * @throws smpo.common.exceptions.ConvertNotFoundException
	 */
	public IEventConvert getConvert(IEnvelope envelope) throws ConvertNotFoundException;
	/**
	 * Возвращает конвертер события по строке
	 * @param buffer
	 * @return
	 * @throws smpo.common.exceptions.ConvertNotFoundException
	 */
	public IEventConvert getConvert(String buffer) throws ConvertNotFoundException;
	public List<IEventConvert> getConvertList();
	public List<IEventConvert> getEnabled();
	public void setEnabled(List<IEventConvert> enabled);
	public List<IEventConvert> getDisabled();
	public void setDisabled(List<IEventConvert> disabled);
	public boolean isDeleted();
	public void setDeleted(boolean deleted);
}
