/*
 * Produces the CSS text for report HTML pages. It asks StyleClassFactory for each rule in a fixed
 * order, adds the alternating row colour rules only when the style parameters request them, and
 * joins the rendered rules with newlines. The no-argument form uses a fresh default StyleParams,
 * which has row colours enabled.
 */
package tableconverter.style;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Класс для формирования css стилей для HTML страницы
 */

public class CreateStyle {

    /**
     * Создание css стилей с настройками по умолчанию
     */
    public static String createStyle() {
        return createStyle(StyleParams.getDefault());
    }

    /**
     * Создание css стилей по параметрам стиля
     */
    public static String createStyle(StyleParams styleParams) {

        // Order matters in CSS because later rules override earlier ones of equal specificity; for
        // example, the td rule placed after the shared table, th and td rule decides the td
        // border.
        List<StyleClass> classesList = new ArrayList<>();

        classesList.add(StyleClassFactory.createBodyStyleClass(styleParams));
        classesList.add(StyleClassFactory.createTableStyleClass(styleParams));
        classesList.add(StyleClassFactory.createTableThTdStyleClass(styleParams));
        classesList.add(StyleClassFactory.createWebReportDivClass(styleParams));
        classesList.add(StyleClassFactory.createParagraphStyleClass(styleParams));
        classesList.add(StyleClassFactory.createEmptyCellClass(styleParams));
        classesList.add(StyleClassFactory.createVSpaceStyleClass(styleParams));
        classesList.add(StyleClassFactory.createH1StyleClass(styleParams));
        classesList.add(StyleClassFactory.createThStyleClass(styleParams));
        classesList.add(StyleClassFactory.createTdStyleClass(styleParams));
        // With the default parameters this branch runs, giving twelve rules; with
        // useDefaultTableColors false there are ten.
        if (styleParams.isUseDefaultTableColors()) {
            classesList.add(StyleClassFactory.createTableEvenClass(styleParams));
            classesList.add(StyleClassFactory.createTableOddStyleClass(styleParams));
        }

        return classesList.stream()
                .map(StyleClass::toString)
                .collect(Collectors.joining("\n"));
    }
}
