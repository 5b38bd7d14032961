/*
 * Sound file names paired with fixed UUID strings, returned through the ISoundName getters in the
 * same way as J7SoundNames.
 */
package smpo.common.enums;

import smpo.common.interfaces.ISoundName;

public enum KrosSoundNames implements ISoundName
{
	/**
	 * The UUIDs end c0 to c7 in declaration order. They share the J7SoundNames prefix but have 28
	 * where J7 has 27.
	 */
	ALARM("Ю8 Тревога.mp3", "d37d8e87-be3d-4949-b211-10bbda5428c0"),
	BARABAN("Ю8 Барабан.mp3", "d37d8e87-be3d-4949-b211-10bbda5428c1"),
	WATER("Ю8 Вода.mp3", "d37d8e87-be3d-4949-b211-10bbda5428c2"),
	CLOCK("Ю8 Звонок.mp3", "d37d8e87-be3d-4949-b211-10bbda5428c3"),
	RADAR("Ю8 Радар.mp3", "d37d8e87-be3d-4949-b211-10bbda5428c4"),
	SIGNALKA("Ю8 Сигнализация.mp3", "d37d8e87-be3d-4949-b211-10bbda5428c5"),
	PHONE("Ю8 Телефон.mp3", "d37d8e87-be3d-4949-b211-10bbda5428c6"),
	FON("Ю8 Фон.mp3", "d37d8e87-be3d-4949-b211-10bbda5428c7");


	private final String fileName;
	private final String uuid;

	KrosSoundNames(String fileName, String uuid)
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
