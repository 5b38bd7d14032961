/*
 * Applies an edit request, given as a JSON object, to one guard object: images, plan, watch
 * schedule and special days are each compared with what is stored, then saved, deleted or
 * inserted, and finally the resulting schedule is copied onto other objects. Images and plans are
 * changed only when the JSON differs from the stored copy, and each stored change goes through
 * FiscalHelper and is broadcast. The steps run in a fixed order and share no state other than the
 * guard object, whose watch ID the schedule step may set for the copy step to read.
 */
package smpo.server.primitives;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;

import smpo.common.enums.SpecialDaysType;
import smpo.common.exceptions.RequestErrorException;
import smpo.common.exceptions.WatchNotFoundException;
import smpo.common.interfaces.IGuardObject;
import smpo.common.interfaces.IObjectImage;
import smpo.common.interfaces.IObjectPlan;
import smpo.common.interfaces.IUser;
import smpo.common.interfaces.IWatch;
import smpo.common.interfaces.IWatchDay;
import smpo.common.toolbox.Log;
import smpo.server.api.utils.FiscalHelper;
import smpo.server.api.utils.kros.ImageDTO;
import smpo.server.api.utils.kros.PlanDTO;
import smpo.server.api.utils.kros.WatchDTO;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;

public class GuardObjectParameters {

    /**
     * Copying runs last so that it reads the watch that updateSchedule has just saved, including a
     * newly created one. A RequestErrorException from updateSchedule stops the call after images
     * and plan are already stored, so special days and copying are then not applied.
     */
    public static void updateParams(IUser user, IGuardObject guardObject, JsonObject json) throws SQLException, ParseException, WatchNotFoundException, RequestErrorException {
        updateImages(user, guardObject, json);
        updatePlan(user, guardObject, json);
        updateSchedule(guardObject, json);
        updateSpecialDays(guardObject, json);
        copySchedule(guardObject, json);
    }

    /**
     * Syncs stored images with the JSON list by ID. For example, stored IDs {1,2,3} and JSON IDs
     * {2,4} remove 1 and 3, compare and possibly update 2, and insert 4.
     */
    private static void updateImages(IUser user, IGuardObject guardObject, JsonObject json) throws SQLException {
        List<Long> imagesFromWebIds = new ArrayList<>();
        List<IObjectImage> currentImages = ObjectImage.listByObjectID(guardObject.getId());
        List<IObjectImage> imagesFromWeb = getImagesFromJson(json);

        // A null list means "images" was missing or not an array, and the stored images stay as
        // they are; an empty array instead deletes them all.
        if (imagesFromWeb != null) {
            imagesFromWeb.forEach(objectImage -> imagesFromWebIds.add(objectImage.getId()));

            for (IObjectImage image : currentImages) {
                if (!imagesFromWebIds.contains(image.getId())) {
                    GuardFactory.getInstance().removeObjectImage(image);
                    FiscalHelper.updateImageDeletes(user, image);
                }
            }

            for (IObjectImage image : imagesFromWeb) {
                Optional<IObjectImage> currentImageOptional = currentImages.stream().filter(oi -> oi.getId() == image.getId()).findFirst();

                // A JSON image whose ID matches a stored one is an edit; it is saved, recorded and
                // broadcast only when the change list from the comparison is not empty.
                if (currentImageOptional.isPresent()) {
                    ObjectImage currentImage = (ObjectImage) currentImageOptional.get();
                    List<String> wwfch = currentImage.whatWasFckingChanged(image);

                    if (!wwfch.isEmpty()) {
                        new ImageDTO(currentImage).fromImage(image);
                        currentImage.update();
                        FiscalHelper.updateImageChanges(user, image, wwfch);
                        BroadcastFactory.getInstance().broadcast(currentImage);
                    }
                } else {
                    // An image with no stored match is new, so it is tied to this object and its
                    // watcher before being saved.
                    image.setObjectId(guardObject.getId()).setWatcherId(guardObject.getWatcherId());
                    ((ObjectImage) image).update();
                    FiscalHelper.updateFiscalNewImage(user, image);
                    BroadcastFactory.getInstance().broadcast(image);
                }
            }
        }
    }

    /**
     * Returns null rather than an empty list so that callers can tell "no images key" apart from
     * "delete all images".
     */
    private static List<IObjectImage> getImagesFromJson(JsonObject json) {
        List<IObjectImage> images = new ArrayList<>();

        if (json.has("images") && json.get("images").isJsonArray()) {
            for (JsonElement element : json.getAsJsonArray("images")) {
                // Every array element must be a JSON object; Gson's getAsJsonObject throws for any
                // other element.
                JsonObject body = element.getAsJsonObject();
                images.add(new ImageDTO().fromJson(body));
            }
            return images;
        } else {
            return null;
        }
    }

    private static void updatePlan(IUser user, IGuardObject guardObject, JsonObject json) throws SQLException {
        // A missing "plan" key leaves the plan unchanged, while an explicit JSON null deletes it.
        if (!json.has("plan")) {
            return;
        }

        IObjectPlan currentPlan = ObjectPlan.findByObjectID(guardObject.getId());
        IObjectPlan planFromWeb = null;

        if (!json.get("plan").isJsonNull()) {
            planFromWeb = new PlanDTO().fromJson(json.getAsJsonObject("plan"));
        }

        // The stored plan and the JSON plan give four cases: insert, delete, update if changed,
        // and do nothing when both are absent.
        if (currentPlan == null && planFromWeb != null) {
            planFromWeb.setObjectID(guardObject.getId()).setWatcherId(guardObject.getWatcherId());
            ((ObjectPlan) planFromWeb).update();
            FiscalHelper.updateFiscalNewPlan(user, planFromWeb);
            BroadcastFactory.getInstance().broadcast(planFromWeb);
        } else if (currentPlan != null && planFromWeb == null) {
            GuardFactory.getInstance().removeObjectPlan(guardObject.getId());
            FiscalHelper.updatePlanDeletes(user, currentPlan);
        } else if (currentPlan != null && planFromWeb != null) {
            List<String> wwfch = ((ObjectPlan) currentPlan).whatWasFckingChanged(planFromWeb);

            if (!wwfch.isEmpty()) {
                new PlanDTO(currentPlan).fromPlan(planFromWeb);
                ((ObjectPlan) currentPlan).update();
                FiscalHelper.updatePlanChanges(user, currentPlan, wwfch);
                BroadcastFactory.getInstance().broadcast(currentPlan);
            }
        }
    }

    /**
     * Loads the object's watch, or starts a new one, and lets WatchDTO apply the JSON to it. A
     * WatchNotFoundException raised inside is logged and swallowed, so the rest of updateParams
     * still runs.
     */
    private static void updateSchedule(IGuardObject guardObject, JsonObject json) throws ParseException, SQLException, RequestErrorException {

        try {
            long watchId = guardObject.getWatchID();
            IWatch watch;

            // A watch ID of -1 means the object has no watch yet, so an unsaved ObjectWatch is
            // built for it.
            if (watchId != -1) {
                watch = GuardFactory.getInstance().getWatch(watchId);
            } else {
                watch = new ObjectWatch(guardObject);
            }

            try {
                int changed = new WatchDTO(watch).fromJson(json);

                // A new watch (ID -1) is saved even with zero changes so that the object always
                // ends up with a watch.
                if (changed > 0 || watch.getId() == -1) {
                    updateWatch(watch, guardObject);
                }
            } catch (RequestErrorException ex) {
                // On bad schedule JSON a new watch is still saved from a fresh ObjectWatch,
                // discarding whatever fromJson partly applied, and the error is then rethrown to
                // the caller.
                if (watch.getId() == -1) {
                    updateWatch(new ObjectWatch(guardObject), guardObject);
                }
                Log.log("rc-ServletKrosV1", "Incorrect json guardObject " + guardObject.getId()).error(ex);
                throw ex;
            }
        } catch (WatchNotFoundException ex) {
            Log.log("rc-ServletKrosV1", "guardObject " + guardObject.getId()).error(ex, ex);
        }
    }

    /**
     * The watch ID is read only after update(), so the guard object receives the ID the watch
     * holds once saved.
     */
    private static void updateWatch(IWatch watch, IGuardObject guardObject) throws SQLException {
        ((ObjectWatch) watch).update();
        guardObject.setWatchID(watch.getId());
        GuardFactory.getInstance().addWatch(watch);
        BroadcastFactory.getInstance().broadcast(watch);
    }

    private static void updateSpecialDays(IGuardObject guardObject, JsonObject json) throws SQLException {

        // A missing or non-array "specialDays" leaves the days untouched; an empty array deletes
        // all of them, and anything else replaces them.
        if (json.has("specialDays") && json.get("specialDays").isJsonArray()) {
            if (json.get("specialDays").getAsJsonArray().isEmpty()) {
                clearSpecialDays(guardObject);
            } else {
                refreshSpecialDays(guardObject, json);
            }
        }
    }

    /**
     * Reads target IDs from "objectsToCopySchedule" entries of the form {"objectId": n}, skipping
     * elements that are not objects or lack the key. For each target, every weekday in its watch
     * table takes the schedule of the same weekday in this object's watch; days with no matching
     * weekday keep their own schedule.
     */
    public static void copySchedule(IGuardObject guardObject, JsonObject json) throws WatchNotFoundException {
        // A set, so an object listed twice is copied only once.
        Set<Long> objectsId = new HashSet<>();
        if (!json.isJsonNull() && json.has("objectsToCopySchedule") && json.get("objectsToCopySchedule").isJsonArray()) {
            JsonArray jsonArray = json.get("objectsToCopySchedule").getAsJsonArray();
            for (JsonElement element : jsonArray) {
                if (element.isJsonObject()) {
                    JsonObject jsonObject = element.getAsJsonObject();
                    if (jsonObject.has("objectId")) {
                        objectsId.add(jsonObject.get("objectId").getAsLong());
                    }
                }
            }
        }
        // The source watch is fetched before the loop, so if it cannot be found the exception
        // leaves the method even when no targets were given.
        IWatch watchCurrent = GuardFactory.getInstance().getWatch(guardObject.getWatchID());

        objectsId.forEach(objectId -> {
            try {
                long watchID = GuardFactory.getInstance().getWatchIDByObjectID(objectId);
                IWatch watch = GuardFactory.getInstance().getWatch(watchID);

                for (IWatchDay watchDay : watch.getTable()) {
                    for (IWatchDay watchDayCurrent : watchCurrent.getTable()) {
                        if (watchDay.getWeekDay() == watchDayCurrent.getWeekDay()) {
                            watchDay.setSchedule(watchDayCurrent.getSchedule());
                            break;
                        }
                    }
                }
                ((ObjectWatch) watch).update();
                GuardFactory.getInstance().addWatch(watch);
                BroadcastFactory.getInstance().broadcast(watch);
            } catch (WatchNotFoundException ex) {
                Log.log("rc-ServletKrosV1", "object " + objectId).error(ex, ex);
            } catch (SQLException ex) {
                Log.log("rc-ServletKrosV1", "copySchedule object " + objectId).error(ex, ex);
            }
        });
    }

    /**
     * Maps a type name to its SpecialDaysType number: "holiday" is capitalized to "Holiday" and
     * gives Holiday's number. An empty string, or a name of any other constant, gives None's
     * number, and a name that is not a constant makes valueOf throw IllegalArgumentException.
     */
    private static Long getSpecialDayType(String subject) {

        if (!subject.isEmpty()) {
            switch (SpecialDaysType.valueOf(WordUtils.capitalize(subject))) {
                case PreHoliday:
                    return SpecialDaysType.PreHoliday.getNumber();

                case Holiday:
                    return SpecialDaysType.Holiday.getNumber();

                case WorkingDayOff:
                    return SpecialDaysType.WorkingDayOff.getNumber();

                default:
                    return SpecialDaysType.None.getNumber();
            }
        } else {
            return SpecialDaysType.None.getNumber();
        }
    }

    private static void clearSpecialDays(IGuardObject guardObject) throws SQLException {
        SpecialDays.deleteByGuardObjectId(guardObject.getId());
    }

    /**
     * Builds one string map for each array element and hands the whole list to SpecialDays
     * together with the watcher and object IDs.
     */
    private static void refreshSpecialDays(IGuardObject guardObject, JsonObject json) throws SQLException {
        List<Map<String, String>> specialDays = new ArrayList<>();
        JsonArray jsonArray = json.get("specialDays").getAsJsonArray();

        for (JsonElement element : jsonArray) {
            JsonObject jsonObject = element.getAsJsonObject();
            Map<String, String> map = new HashMap<>();

            // "date" is stored only when it is present and non-empty; "type" is stored as the
            // decimal string of its enum number.
            if (jsonObject.has("date") && !jsonObject.get("date").getAsString().isEmpty()) {
                map.put("date", jsonObject.get("date").getAsString());
            }

            if (jsonObject.has("type")) {
                String subject = jsonObject.get("type").getAsString();
                map.put("type", String.valueOf(getSpecialDayType(subject)));
            }
            // Entries are added even with neither key set, so an element {} becomes an empty map
            // in the list.
            specialDays.add(map);
        }
        SpecialDays.setSpecialDayForObject(guardObject.getWatcherId(), guardObject.getId(), specialDays);
    }
}
