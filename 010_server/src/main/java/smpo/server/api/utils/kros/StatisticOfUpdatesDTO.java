/*
 * Turns one update-statistic record into a JSON object holding a Russian sentence about the
 * outcome, plus the record's date. toJson picks the sentence by status. A success line is built
 * from the count held in the value, with verb and noun forms chosen by Russian numeral agreement
 * through isValueEnds1, isValueEndsFrom2To4, getActionDependsOnType and getName. A failure line
 * comes from collectInfo for each type, and any other status gets a fixed no-changes line. Any
 * exception while building, such as getName rejecting an unlisted type, is logged, and the object
 * is returned without the fields not yet added.
 */
package smpo.server.api.utils.kros;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.StringJoiner;

import smpo.common.toolbox.Log;
import smpo.server.statistic.StatisticOfUpdates;
import smpo.server.statistic.StatisticType;

public class StatisticOfUpdatesDTO {

    private final StatisticOfUpdates statistic;

    public JsonObject toJson() {

        JsonObject result = new JsonObject();

        // Both properties are added only after the sentence is complete, so a failure while
        // building it leaves the result empty.
        try {
            StringJoiner info = new StringJoiner(" ");
            StatisticType type = statistic.getType();

            String value = statistic.getValue();
            switch (statistic.getStatus()) {
                case Success -> {

                    // Counts ending in 1 but not 11 take the singular verb matching the type's
                    // gender; all others take the plural. For example, value 21 with PLAN gives
                    // the singular verb and noun, while value 5 gives the plural verb and the
                    // genitive plural noun.
                    if (value.equals("1") || isValueEnds1(value)) {
                        info.add(getActionDependsOnType(type));
                    }
                    else {
                        info.add("Успешно перенесены");
                    }

                    // The sentence reads: verb, count, agreeing noun, the word for "from", then
                    // the record's information text.
                    info.add(value).add(getName(type, statistic.getValue())).add("из").add(statistic.getInformation());
                }
                // collectInfo appends the failure sentence to the same joiner that is written out
                // below.
                case Failed -> collectInfo(type, info);
                default -> info.add("Изменений не было");
            }
            result.addProperty("info", info.toString());
            result.addProperty("time", new SimpleDateFormat("yyyy-MM-dd").format(statistic.getTime()));
        }
        catch (Exception ex){
            Log.log("rc-ServletKrosV1", "StatisticOfUpdatesDTO incorrect type").warn(ex, ex);
        }

        return result;
    }

    /**
     * Returns the noun form agreeing with the count. Endings in 1 except 11 get the singular,
     * endings 2 to 4 except 12 to 14 get the form for a few, and all others get the genitive
     * plural. For example, 3 gives "отчёта" and 13 gives "отчётов". Types outside the six listed
     * throw, which toJson catches and logs.
     */
    private String getName(StatisticType type, String value) throws Exception {
        return switch (type) {
            case IMAGE -> {
                if (isValueEnds1(value)) {
                    yield "Изображение".toLowerCase();
                }
                if (isValueEndsFrom2To4(value)) {
                    yield "изображения";
                }
                yield "изображений";
            }
            case OBJECT_TYPE -> {
                if (isValueEnds1(value)) {
                    yield "тип объекта";
                }
                if (isValueEndsFrom2To4(value)) {
                    yield "типа объекта";
                }
                yield "типов объекта";
            }
            case PLAN -> {
                if (isValueEnds1(value)) {
                    yield "План".toLowerCase();
                }
                if (isValueEndsFrom2To4(value)) {
                    yield "плана";
                }
                yield "планов";
            }
            case REPORT -> {
                if (isValueEnds1(value)) {
                    yield "Отчёт".toLowerCase();
                }
                if (isValueEndsFrom2To4(value)) {
                    yield "отчёта";
                }
                yield "отчётов";
            }
            case SCHEDULE -> {
                if (isValueEnds1(value)) {
                    yield "Расписание охраны".toLowerCase();
                }
                if (isValueEndsFrom2To4(value)) {
                    yield "расписания охраны";
                }
                yield "расписаний охраны";
            }
            case MOBILE_OBJECT -> {
                if (isValueEnds1(value)) {
                    yield "Тревожная кнопка (\"Умка\")".toLowerCase();
                }
                if (isValueEndsFrom2To4(value)) {
                    yield "тревожной кнопки (\"Умки\")";
                }
                yield "тревожных кнопок (\"Умок\")";
            }
            default -> throw new Exception("Указан неверный тип");
        };
    }

    /**
     * Builds the failure sentence from the record's information as the item name and its value as
     * the object it belongs to. A type with no case adds nothing, leaving the sentence empty. For
     * OBJECT_TYPE the object part is added only when the value is non-empty.
     */
    private String collectInfo(StatisticType type, StringJoiner info) {

        String name = statistic.getInformation();
        String value = statistic.getValue();

        switch (type) {
            case IMAGE -> info.add("Изображение").add(name).add("объекта").add(value).add("перенесено неуспешно");
            case OBJECT_TYPE -> {
                info.add("Неуспешно обновлён").add("тип объекта").add(name);
                if (!value.isEmpty()) {
                    info.add("у объекта").add(value);
                }
            }
            case PLAN -> info.add("План").add(name).add("объекта").add(value).add("перенесён неуспешно");
            case REPORT -> info.add("Отчёт").add(name).add("перенесён неуспешно");
            case SCHEDULE -> info.add("Расписание охраны").add("объекта").add(value).add("перенесено неуспешно");
            case MOBILE_OBJECT ->
                    info.add("Тревожная кнопка (\"Умка\")").add("объекта").add(value).add("перенесена неуспешно");
        }
        return info.toString();
    }

    /**
     * True for counts such as 1, 21 or 101 but false for 11 or 111; the check works on the text of
     * the value, not on a parsed number.
     */
    private boolean isValueEnds1(String value) {
        return value.endsWith("1") && !value.endsWith("11");
    }

    /**
     * True for endings 2, 3 and 4, for example 22 or 104, but false for 12, 13 and 14 and longer
     * forms of them such as 113.
     */
    private boolean isValueEndsFrom2To4(String value) {
        return !value.endsWith("12") && !value.endsWith("13") && !value.endsWith("14") &&
                (value.endsWith("2") || value.endsWith("3") || value.endsWith("4"));
    }

    /**
     * Chooses the participle matching the grammatical gender of each type's noun: masculine for
     * OBJECT_TYPE, PLAN and REPORT, feminine for MOBILE_OBJECT, neuter for the rest.
     */
    private static String getActionDependsOnType(StatisticType type) {
        return switch (type) {
            case OBJECT_TYPE, PLAN, REPORT -> "Успешно перенесён";
            case MOBILE_OBJECT -> "Успешно перенесена";
            default -> "Успешно перенесено";
        };
    }

    public StatisticOfUpdatesDTO(StatisticOfUpdates statistic) {
        this.statistic = statistic;
    }
}
