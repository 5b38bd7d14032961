/*
 * Sound file names for the J7 set, each paired with a fixed UUID string that the ISoundName
 * getters return.
 */
package smpo.common.enums;

import smpo.common.interfaces.ISoundName;

public enum J7SoundNames implements ISoundName
{
	/**
	 * Within this enum the UUIDs differ only in their last character, and none repeats a
	 * KrosSoundNames value.
	 */
	ONE("Ю7 1.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c0"),
	FOUR("Ю7 4.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c1"),
	FIVE("Ю7 5.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c2"),
	SIX("Ю7 6.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c3"),
	CLOCK("Ю7 Будильник.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c4"),
	PHONE("Ю7 Звонок.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c5"),
	FAULT("Ю7 Неисправность.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c6"),
	CHANNEL("Ю7 Резервное питание.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c7"),
	ALARM("Ю7 Тревога.mp3", "d37d8e87-be3d-4949-b211-10bbda5427c8"),
	/**
	 * This semicolon ends the constant list after a trailing comma, so new entries can go just
	 * above it.
	 */
	;

	private final String fileName;
	private final String uuid;

	J7SoundNames(String fileName, String uuid)
	{
		this.fileName = fileName;
		this.uuid = uuid;
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public String getUUID()
	{
		return uuid;
	}
}
