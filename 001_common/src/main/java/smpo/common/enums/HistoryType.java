/*
 * Kinds of history records, each with a display colour and a Russian description read through the
 * two getters.
 */
package smpo.common.enums;

import java.awt.Color;

public enum HistoryType
{
	/**
	 * java.awt.Color reads each int as packed opaque RGB. Several kinds share a value, such as
	 * Alarm and Request, so colour alone does not tell them apart.
	 */
	Unknown(new Color(8750469), "Неопределено"),
	Alarm(new Color(14706526), "Тревога"),
	Request(new Color(14706526), "Отправка тревоги на ГЗ"),
	Select(new Color(3026556), "Назначение ГЗ на объект"),
	Accept(new Color(5152830), "Принятие тревоги ГЗ"),
	Move(new Color(5152830), "Движение ГЗ на объект"),
	Arrive(new Color(5152830), "Прибытие ГЗ на объект"),
	Retreat(new Color(8750469), "Отмена тревоги"),
	Report(new Color(6192608), "Отчет ГЗ"),
	Location(new Color(14719326), "Изменения положения объекта"),
	Done(new Color(6192608), "Отбой"),
	Arm(new Color(5152830), "Взятие"),
	Disarm(new Color(8750469), "Снятие"),
	Fault(new Color(14719326), "Неисправность");

	private final Color color;
	private final String description;

	HistoryType(Color color, String description)
	{
		this.color = color;
		this.description = description;
	}

	public Color getColor()
	{
		return color;
	}

	public String getDescription()
	{
		return description;
	}
}
