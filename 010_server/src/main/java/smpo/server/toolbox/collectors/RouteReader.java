/*
 * Imports guard routes from the first sheet of an .xls or .xlsx file. read checks the header
 * width, then turns each data row into a Route, a GuardObject and a Responsible. It keeps only
 * rows whose object name contains the filter and whose route date is not before today. For each
 * kept row, updateObject looks up the object and records its found status per route number,
 * updateResponsible finds or creates the person, and updateRoute saves the route and collects
 * arrival times. After the last row, each touched route's object list is replaced, the directory
 * is removed, and the status map is returned.
 */
package smpo.server.toolbox.collectors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kros.common.toolbox.Log;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import smpo.common.exceptions.ContractNotFoundException;
import smpo.common.exceptions.ObjectNotFoundException;
import smpo.common.interfaces.IContract;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IResponsible;
import smpo.common.toolbox.AtomTime;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.GuardObject;
import smpo.server.primitives.Responsible;
import smpo.server.primitives.Route;
import smpo.server.primitives.User;

/**
 * Импорт обходов из .xls и .xlsx
 */
public class RouteReader
{

    /**
     * The file extension of path chooses the parser. dir reaches Toolbox.removeFolder only as the
     * last step, so an exception thrown earlier leaves it in place. The returned map gives, for
     * each route number, the object numbers from the file in order, each paired with whether a
     * matching object exists.
     */
    public static Map read(String path, String dir, User u, IContract contract, final String filter) throws FileNotFoundException, IOException, SQLException,
                                                                                                     ObjectNotFoundException, ContractNotFoundException
    {
        // <ID маршрута, <ID объекта охраны, дата время прибытия>>
        Map<Long, List<Map<Long, Timestamp>>> mapForUpdate = new ConcurrentHashMap<>();

        // <Номер маршрута, <Номер объекта в маршруте, присутствует ли в базе>>
        Map<String, List<Object[]>> routesObjectsStatus = new ConcurrentHashMap<>();

        // Counts only rows that pass both the filter and the date check; it is used just for the
        // log line at the end.
        int importedRowsAmount = 0;

        Iterator<Row> rowIt;
        if (checkFile(path))
        {
            rowIt = xlsxFile(path).iterator();  // объект XSSFSheet
        }
        else
        {
            rowIt = xlsFile(path).iterator();  // объект HSSFSheet
        }

        // Если в шапке таблицы меньше 12 столбцов - исключение
        int counter = 0;
        // The first row is consumed here as the header, so the data loop below starts at the
        // second row. An empty sheet skips the check and imports nothing.
        if (rowIt.hasNext())
        {
            Row row = rowIt.next();
            Iterator<Cell> cellIterator = row.cellIterator();
            while (cellIterator.hasNext())
            {
                cellIterator.next();
                counter++;
            }
            if (counter < 12)
            {
                throw new IOException("Неверный формат таблицы в файле");
            }
        }

        while (rowIt.hasNext())
        {
            Timestamp destTime = null;
            Date cellsDate = null;
            // Each data row gets fresh Route, GuardObject and Responsible objects tied to the
            // uploading user's watcher and to the given contract. The route keeps the contract
            // number, while the object keeps both the contract number and its ID.
            Route route = new Route();
            route.setWatcherID(u.getWatcherId());
            route.setContractID(contract.getNumber());
            route.setActive(true);
            route.setDeleted(false);
            route.setPast(false);
            route.setRequestID(-1L);
            GuardObject go = new GuardObject();
            go.setWatcherId(u.getWatcherId());
            go.setnContract(contract.getNumber());
            go.setContractId(contract.getId());

            Responsible resp = new Responsible();
            resp.setWatcherId(u.getWatcherId());
            resp.getContracts().add(contract.getId());
            resp.setAccessCustomeraccount(true);
            resp.setCollector(true);

            // counter counts cells in the order the row iterator returns them, and the switch
            // reads positions 0 to 3, 11 and 12. All other positions are stepped over without use.
            counter = 0;
            Row row = rowIt.next();
            Iterator<Cell> cellIterator = row.cellIterator();
            while (cellIterator.hasNext())
            {
                // Проходимся по заранее известному порядку ячеек в строке и парсим
                Cell cell = cellIterator.next();
                switch (counter)
                {
                    case 0:  // № маршрута
                        route.setRouteNumber(cell.toString());
                        break;
                    case 1:  // Дата
                        try
                        {
                            // Для разделенных точками дат дд.мм.гггг
                            cellsDate = new SimpleDateFormat("dd.MM.yyyy").parse(cell.toString());
                            route.setRouteDate(new Timestamp(cellsDate.getTime()));
                        }
                        catch (ParseException ex)
                        {
                            // Fallback for hyphenated text such as "05-янв-2024", which dateParser
                            // rewrites to "05.01.2024" before a parse that takes two- or four-digit years.
                            try
                            {
                                // Для формата дд-ммм-гг
                                cellsDate = new SimpleDateFormat("dd.MM.yy").parse(dateParser(cell.toString()));
                                route.setRouteDate(new Timestamp(cellsDate.getTime()));
                            }
                            catch (ParseException ex1)
                            {
                                // If both date formats fail, the whole import stops with an
                                // IOException naming the cell text. Routes already saved from
                                // earlier rows stay saved.
                                throw new IOException("Неверный формат даты " + cell.toString());
                            }
                        }
                        break;
                    case 2:  // Номер объекта
                        go.setNumber(cell.toString());
                        break;
                    case 3:  // Наименование объекта
                        go.setName(cell.toString());
                        break;
                    case 11:  // Дата вызова (время прибытия)
                        try
                        {
                            // Для разделенных точками дат дд.мм.гггг
                            destTime = new Timestamp(new SimpleDateFormat("dd.MM.yyyy").parse(cell.toString()).getTime());
                        }
                        catch (ParseException ex)
                        {
                            // The second attempt goes through dateParser. If that also fails,
                            // whether by a parse error, an unknown month, or text with fewer than
                            // two hyphens, destTime becomes midnight of the route date read at
                            // position 1 of the same row. For example, a route date of 05.01.2024
                            // gives 2024-01-05 00:00.
                            try
                            {
                                // Для формата дд-ммм-гг
                                destTime = new Timestamp(new SimpleDateFormat("dd.MM.yy").parse(dateParser(cell.toString())).getTime());
                            }
                            catch (ParseException | IOException | ArrayIndexOutOfBoundsException ex1)
                            {
                                // Если поле пустое, используем дату из поля дата маршрута 
                                destTime = Timestamp.valueOf(new Timestamp(cellsDate.getTime()).toLocalDateTime().toLocalDate().atStartOfDay());
                            }
                        }
                        break;
                    case 12:  // Ответ. лицо (ФИО)
                        route.setResponsible(cell.toString());
                        try
                        {
                            // The text must have at least three space-separated words, in the
                            // order last name, name, surname, and any further words are ignored.
                            // For example, "A B C" sets lastName A, name B and surname C. With
                            // fewer words the array index fails, and the catch turns that into an
                            // IOException. The route's responsible text and the person's title
                            // both keep the full cell text.
                            String[] fio = cell.toString().split(" ");
                            resp.setLastName(fio[0]);
                            resp.setName(fio[1]);
                            resp.setSurname(fio[2]);
                        }
                        catch (Exception ex)
                        {
                            throw new IOException("Неверный формат имени: " + cell.toString());
                        }
                        resp.setTitle(cell.toString());
                        break;
                }
                counter++;
            }

            // Обрабатываем только те записи маршрута, где наименование объекта охраны содержит фильтр, 
            // и дата обходов не раньше текущей
            if (filter.equals("") || go.getName().contains(filter))
            {
                if (!route.getRouteDate().before(AtomTime.getToday()))
                {
                    importedRowsAmount++;
                    // Arguments run left to right, so the object lookup and its status entry come
                    // first. The responsible is then found or created and broadcast even when the
                    // object is unknown and updateRoute returns without saving the route.
                    updateRoute(route, updateObject(go, routesObjectsStatus, route.getRouteNumber()), updateResponsible(resp).getId(), destTime, mapForUpdate);  // обновление базы
                }
            }

        }

        // Обновление времени прибытия на каждый маршрут
        for (Long id : mapForUpdate.keySet())
        {
            // Each touched route's object links are cleared in memory and through
            // deleteRoutesObjects, then replaced by the arrival-time maps gathered in this import.
            // Afterwards the route's list holds only the objects from this file.
            GuardFactory.getInstance().getRoutes().get(id).getObjects().clear();
            GuardFactory.getInstance().getRoutes().get(id).deleteRoutesObjects();
            GuardFactory.getInstance().getRoutes().get(id).setObjects(mapForUpdate.get(id));
            GuardFactory.getInstance().getRoutes().get(id).updateObjects();

        }

        Log.log("smpo-HTTP", "reader").info("Количество импортированных строк файла: " + importedRowsAmount);

        Toolbox.removeFolder(new File(dir));  // прибираем за собой

        return routesObjectsStatus;
    }

    /**
     * Returns true for .xlsx and false for .xls; any other name throws before the file is opened.
     * endsWith is case-sensitive, so "ROUTES.XLSX" is rejected.
     */
    private static boolean checkFile(String path) throws FileNotFoundException
    {
        if (path.endsWith(".xlsx"))
        {
            return true;
        }
        else if (path.endsWith(".xls"))
        {
            return false;
        }
        throw new FileNotFoundException("Неверный формат файла");
    }

    // Получаем информацию из файлов .xlsx
    private static XSSFSheet xlsxFile(String path) throws java.io.IOException
    {
        // Only the first sheet is used. The workbook is built from the stream inside
        // try-with-resources, which closes the input stream when the method returns.
        File excelFile = new File(path);
        try (FileInputStream fis = new FileInputStream(excelFile))
        {
            XSSFWorkbook wb = new XSSFWorkbook(fis);
            XSSFSheet sheet = wb.getSheetAt(0);

            return sheet;
        }
    }

    // Получаем информацию из файлов .xls
    private static HSSFSheet xlsFile(String path) throws java.io.IOException
    {
        File excelFile = new File(path);
        try (FileInputStream fis = new FileInputStream(excelFile))
        {
            HSSFWorkbook wb = new HSSFWorkbook(fis);
            HSSFSheet sheet = wb.getSheetAt(0);

            return sheet;
        }
    }

    // Ищем id объекта в базе, если объект не найден - возвращаем null, но при этом записываем данные об объекте в map для вывода на клиент
    private static GuardObject updateObject(GuardObject go, Map<String, List<Object[]>> routesObjectsStatus, String routeNumber) throws SQLException,
                                                                                                                                 ObjectNotFoundException
    {
        // Linear scan over all objects for one that is not deleted and has the same number,
        // watcher and contract ID. The value -1 means no match was found.
        long id = -1;
        for (IGuardObject o : GuardFactory.getInstance().getObjectList())
        {
            if (o.getNumber().equals(go.getNumber())
                    && o.getWatcherId() == go.getWatcherId()
                    && o.getContractId() == go.getContractId()
                    && !o.isDeleted())
            {
                id = o.getId();
                break;
            }
        }

        // Заполнение мапы для вывода
        List<Object[]> objects = new ArrayList<>();
        // Each entry is a two-element array of object number and Boolean found. The route's list
        // is copied, extended and put back, so rows accumulate in file order, duplicates included.
        // For example, route "7" with objects 101 (found) and 102 (missing) becomes "7" → [[101,
        // true], [102, false]].
        Object[] tempMap = new Object[2];
        if (routesObjectsStatus.containsKey(routeNumber))
        {
            objects.addAll(routesObjectsStatus.get(routeNumber));
        }

        boolean status = (id != -1);
        tempMap[0] = go.getNumber();
        tempMap[1] = status;
        objects.add(tempMap);

        routesObjectsStatus.put(routeNumber, objects);

        // A null return makes updateRoute skip the row, so an unknown object is reported to the
        // client but never linked to a route.
        if (id == -1)
        {
            return null;
        }

        try
        {
            // The found object is fetched again by ID. If the factory cannot supply it, the
            // exception is rethrown with the object number as its message.
            return (GuardObject) GuardFactory.getInstance().getObject(id);
        }
        catch (ObjectNotFoundException ex)
        {
            throw new ObjectNotFoundException(go.getNumber());
        }
    }

    // Ищем id маршрута, если не находим - создаем новый. Заполняем map для времени прибытия объектов
    private static void updateRoute(Route route, GuardObject go, long respID, Timestamp destTime, Map<Long, List<Map<Long, Timestamp>>> mapForUpdate) throws SQLException
    {
        if (go == null)
        {
            return;
        }

        long id = -1;
        Map<Long, Timestamp> objectInfo = new ConcurrentHashMap<>();  // {ID, DateTime}

        // A stored route matches on number, date, watcher and contract number. Dates are parsed to
        // midnight of the day, so all rows for one route number on one day land on the same stored
        // route.
        for (Route r : GuardFactory.getInstance().getRoutes().values())
        {
            if (r.getRouteNumber().equals(route.getRouteNumber())
                    && r.getRouteDate().equals(route.getRouteDate())
                    && r.getWatcherID() == route.getWatcherID()
                    && r.getContractID().equals(route.getContractID()))
            {
                id = r.getId();
                break;
            }
        }

        // The search result, or -1 when nothing matched, is set before update(). route.getId() is
        // read again only after update() and addRoute, where it serves as the mapForUpdate key.
        route.setId(id);
        route.setResponsibleID(respID);
        route.update();

        if (id == -1)
        {
            Log.log("smpo-HTTP", "reader").info("Маршрут не найден, создание нового маршрута " + route.getRouteNumber());
        }

        GuardFactory.getInstance().addRoute((Route) route.clone());

        // Each row contributes a single-entry map from object ID to arrival time. Copies are
        // added, so no two rows share a map instance.
        objectInfo.put(go.getId(), destTime);
        // Добавляем копию objectInfo в список маршрута
        // Если списка для данного маршрута ещё нет, создаем новый
        try
        {
            // For a route's first row, get returns null and add throws, so the catch starts a new
            // list holding that row's map; later rows append to it. For example, three rows for
            // route ID 15 give 15 → three maps.
            mapForUpdate.get(route.getId()).add(new ConcurrentHashMap<>(objectInfo));
        }
        catch (Exception ex)
        {
            List tempList = new ArrayList();
            tempList.add(new ConcurrentHashMap<>(objectInfo));
            mapForUpdate.put(route.getId(), tempList);
        }
    }

    // Найти ответственное лицо, если нет такого в базе, тогда создаем нового
    private static Responsible updateResponsible(Responsible resp) throws SQLException
    {
        // A person matches on watcher, all three name parts, and a contract set that includes this
        // import's contract. On a match the stored record replaces the new one, so its ID and
        // deleted flag decide the branch below.
        for (IResponsible r : GuardFactory.getInstance().getResponsibleList())
        {
            if (r.getWatcherId() == resp.getWatcherId()
                    && r.getName().equals(resp.getName())
                    && r.getLastName().equals(resp.getLastName())
                    && r.getSurname().equals(resp.getSurname())
                    && r.getContracts().containsAll(resp.getContracts()))
            {
                resp = (Responsible) r;
                break;
            }
        }

        // An ID of -1 is treated as not yet stored, so the record is saved and registered. A
        // matched record marked deleted is restored, registered again and saved.
        if (resp.getId() == -1)
        {
            resp.update();
            GuardFactory.getInstance().addResponsible(resp);
            Log.log("smpo-HTTP", "reader").info("Cоздание нового ответственного лица " + resp.getLastName() + " " + resp.getName() + " " + resp.getSurname());
        }
        else if (resp.isDeleted())
        {
            resp.setDeleted(false);
            GuardFactory.getInstance().addResponsible(resp);
            resp.update();
        }

        // Runs for every kept row, whether the person was found, created or restored.
        BroadcastFactory.getInstance().broadcast(resp);
        return resp;
    }

    // Парсим дату дд-ммм-гг
    private static String dateParser(String cell) throws IOException
    {
        // Rewrites hyphenated day-month-year text into dotted form. The day and year are copied
        // unchanged, and the month is lowercased and mapped from a three-letter Russian or English
        // abbreviation to two digits. For example, "05-Jan-2024" gives "05.01.2024" and
        // "05-янв-24" gives "05.01.24". An unrecognised month throws an IOException, and text with
        // fewer than two hyphens throws ArrayIndexOutOfBoundsException.
        String res = "";
        String[] date = cell.split("-");
        res += date[0] + ".";
        switch (date[1].toLowerCase())
        {
            case "янв":
                res += "01";
                break;
            case "фев":
                res += "02";
                break;
            case "мар":
                res += "03";
                break;
            case "апр":
                res += "04";
                break;
            case "мая":
                res += "05";
                break;
            case "июн":
                res += "06";
                break;
            case "июл":
                res += "07";
                break;
            case "авг":
                res += "08";
                break;
            case "сен":
                res += "09";
                break;
            case "окт":
                res += "10";
                break;
            case "ноя":
                res += "11";
                break;
            case "дек":
                res += "12";
                break;
                
            case "jan":
                res += "01";
                break;
            case "feb":
                res += "02";
                break;
            case "mar":
                res += "03";
                break;
            case "apr":
                res += "04";
                break;
            case "may":
                res += "05";
                break;
            case "jun":
                res += "06";
                break;
            case "jul":
                res += "07";
                break;
            case "aug":
                res += "08";
                break;
            case "sep":
                res += "09";
                break;
            case "oct":
                res += "10";
                break;
            case "nov":
                res += "11";
                break;
            case "dec":
                res += "12";
                break;
            default:
                throw new IOException("Неверный формат даты " + cell.toString());
        }
        // The year part is appended unchanged, so whether it has two or four digits depends only
        // on the cell text.
        res += "." + date[2];  // Год
        return res;
    }

}
