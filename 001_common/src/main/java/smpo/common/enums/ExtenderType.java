/*
 * Lists extender device kinds, each with a display description. findByIndex turns a number into a
 * constant by declaration order, so the order of the constants is part of that mapping.
 */
package smpo.common.enums;

import smpo.common.exceptions.ExtenderTypeNotFoundException;

public enum ExtenderType
{
	Unknown("-"),
	Ext4("Расширитель 4 ШС"),
	Ext8("Расширитель 8 ШС"),
	Ext16("Расширитель 16 ШС"),
	Radio("Расширитель реле"),
	UVS4("УВС с индикацией 4 ШС"),
	UVS8("УВС с индикацией 8 ШС"),
	UVS16("УВС с индикацией 16 ШС"),
	UVSLCD("УВС с ЖК экраном"),
	RFID("Считыватель RFID"),
	Guard("Охранный извещатель (1 ШС)"),
	Fire("Пожарный извещатель (1 ШС)"),
	UVS_6145("УВС юпитер-6145"),
	SKIP_02(""),
	SKIP_03(""),
	SKIP_04(""),
	SKIP_05(""),
	SKIP_06(""),
	SKIP_07(""),
	SKIP_08(""),
	URadio("Радиоустройство");

	private final String description;

	ExtenderType(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	/**
	 * Uses the index as the ordinal: 0 gives Unknown, 12 gives UVS_6145 and 20 gives URadio. The
	 * SKIP entries fill 13 to 19, and 21 or any negative value throws. Each call to values()
	 * builds a fresh array.
	 */
	public static ExtenderType findByIndex(int i) throws ExtenderTypeNotFoundException
	{
		if (i < 0 || i >= ExtenderType.values().length)
			throw new ExtenderTypeNotFoundException("Неверное значение индекса для ExtenderType: " + i);

		return ExtenderType.values()[i];
	}
}
