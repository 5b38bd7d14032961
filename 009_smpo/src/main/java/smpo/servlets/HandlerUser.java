/*
 * Serves the current user's account operations over HTTP. GET picks one action by which query
 * parameter is present (id with checklogin, setparam, getparam, edit, delete, otherwise the
 * caller's own profile), and POST with update reads a JSON config from the body and saves it
 * through updateUser. Both methods first resolve the caller with HttpHelper.getCurrentUser and
 * stop with an error when there is none or isKrosBlocked is true. User records are looked up,
 * added and removed through the GuardFactory singleton, and successful changes are written to the
 * Fiscal log.
 */
package smpo.servlets;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;

import smpo.common.enums.LogStatus;
import smpo.common.enums.NotificationType;
import smpo.common.exceptions.AccessDeniedException;
import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.exceptions.ResponsibleNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.exceptions.WatcherNotFoundException;
import smpo.common.interfaces.IUser;
import smpo.common.primitives.ConfigDescriptor;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.BroadcastFactory;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.Fiscal;
import smpo.server.primitives.User;
import smpo.server.toolbox.HttpHelper;

public class HandlerUser extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		User user = HttpHelper.getCurrentUser(req, resp);
		if(user == null)
		{
			HttpHelper.sendError(resp, "Пользователь не авторизован");
			return;
		}
		if(user.isKrosBlocked())
		{
			HttpHelper.sendError(resp, "Недостаточно прав доступа. Авторизуйтесь, чтобы продолжить");
			return;
		}
		// Branches are tested in this order, so a request carrying several action parameters runs
		// only the first match.
		if(req.getParameter("id") != null)
		{
			if(req.getParameter("checklogin") == null)
				HttpHelper.sendError(resp, "Неверный запрос");
			else
			{
				String login = req.getParameter("checklogin");
				// Logins under four characters are rejected before any lookup, e.g. "abc" stops
				// here.
				if(login.length() < 4)
					HttpHelper.sendError(resp, "Логин слишком короткий");
				else
					try {
						User check = (User) GuardFactory.getInstance().getUser(login);
						// A login held by the record being edited (same id) counts as free: the
						// thrown UserNotFoundException sends control into the responsible-person
						// check below.
						if(check.getId() == Long.parseLong(req.getParameter("id")))
							throw new UserNotFoundException();
						HttpHelper.sendError(resp, "Логин уже занят пользователем (" + login + ")");
					} catch (UserNotFoundException ex) {
						try {
							// The return value is unused; OK is sent only when neither a user nor
							// a responsible person holds the login.
							GuardFactory.getInstance().getResponsible(login, null);
							HttpHelper.sendError(resp, "Логин уже занят ответственным лицом (" + login + ")");
						} catch (ResponsibleNotFoundException e) {
							HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), "OK"));
						}
					}				
			}
		}
		else if(req.getParameter("setparam") != null)
		{
			// The value is set in memory first and persisted by update; a SQLException there
			// reports its message.
			user.setParam(req.getParameter("setparam"), req.getParameter("value"));
			try {
				user.update();
				HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), "OK"));
				// Changes to mapSettings are saved but not written to the Fiscal log.
				if(!"mapSettings".equals(req.getParameter("setparam")))
					new Fiscal(LogStatus.Info, user).setDescription("WEB: Параметр пользователя установлен: " + req.getParameter("setparam") + " = " + req.getParameter("value")).update();
			} catch (SQLException ex) {
				HttpHelper.sendError(resp, StringEscapeUtils.escapeJava(ex.getMessage()));
			}
		}
		else if(req.getParameter("getparam") != null)
		{
			try {
				HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), user.getParam(req.getParameter("getparam"))));
			} catch (ParameterNotFoundException ex) {
				HttpHelper.sendError(resp, StringEscapeUtils.escapeJava(ex.getMessage()));
			}
		}
		else if(req.getParameter("edit") != null)
		{
			long id = Long.parseLong(req.getParameter("edit"));
			// An id of -1 asks for a blank config for a new account, tied to the caller's watcher;
			// that needs the caller's watcher id to differ from -1.
			if(id != -1L)
				try {
					HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), ((User)GuardFactory.getInstance().getUser(id)).getConfig()));
				} catch (UserNotFoundException ex) {
					HttpHelper.sendError(resp, StringEscapeUtils.escapeJava(ex.getMessage()));
				}	
			else if(user.getWatcherId() != -1L)
			{
				try {
					User newUser = new User().initParameters();
					newUser.setWatcherId(user.getWatcherId());
					HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), newUser.getConfig()));
					new Fiscal(LogStatus.Info, user).setDescription("WEB: Запрос на создание новой учетной записи пользователя " + newUser.toString()).update();
				} catch (SQLException ex) {
					HttpHelper.sendError(resp, StringEscapeUtils.escapeJava(ex.getMessage()));
				}
			}
			else
				HttpHelper.sendError(resp, "Неверный запрос");
		}
		else if(req.getParameter("delete") != null)
		{
			try {
				IUser forDelete = GuardFactory.getInstance().getUser(Long.parseLong(req.getParameter("delete")));
				// applyFilters throws BlockedByFilterException when the caller may not act on this
				// record, so removal runs only after it passes.
				user.applyFilters(forDelete);
				// A failure in removeUser sends an error and skips the OK reply, the Fiscal entry
				// and the watcher notification.
				GuardFactory.getInstance().removeUser(forDelete, false);
				HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), "OK"));
				new Fiscal(LogStatus.Info, user).setDescription("WEB: Удаление данных учетной записи пользователя " + forDelete.toString()).update();
				GuardFactory.getInstance().getWatcher(forDelete.getWatcherId()).sendNotification(NotificationType.Info, "Удалена учетная запись " + forDelete.toString(), "Удалил: " + user.toString());
			} catch (SQLException | UserNotFoundException | AccessDeniedException | WatcherNotFoundException ex) {
				HttpHelper.sendError(resp, StringEscapeUtils.escapeJava(ex.getMessage()));
			} catch (BlockedByFilterException ex) {
				HttpHelper.sendError(resp, StringEscapeUtils.escapeJava(ex.toString()));
			} 
		}
		else
		{
			// The permission edit below is applied to the object returned by clone, not to user
			// itself.
			User clone = user.clone();
			// убираем право 24 из копии, если оно не разрешено
			if(!clone.isPermitted(24L))
				clone.getPermissions().remove(24L);
			HttpHelper.sendJson(resp, Toolbox.createJsonPacket(clone.getTimeZone(), clone));
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		User user = HttpHelper.getCurrentUser(req, resp);
		if(user == null)
		{
			HttpHelper.sendError(resp, "Пользователь не авторизован");
			return;
		}
		if(user.isKrosBlocked())
		{
			HttpHelper.sendError(resp, "Недостаточно прав доступа. Авторизуйтесь, чтобы продолжить");
			return;
		}
		if(req.getParameter("update") != null)
		{
			// A non-numeric update value throws NumberFormatException before the try block.
			long id = Long.parseLong(req.getParameter("update"));
			try {
				// Any exception from updateUser, including the one for a missing reader, is
				// reported as its toString text.
				HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), updateUser(user, id, req.getReader(), resp)));
				new Fiscal(LogStatus.Info, user).setDescription("WEB: Изменение данных учетной записи пользователя " + id).update();
			} catch (Exception ex) {
				HttpHelper.sendError(resp, ex.toString());
			}
		}
		else if(user == null)
			HttpHelper.sendError(resp, "Пользователь не авторизован");
		else
			HttpHelper.sendJson(resp, Toolbox.createJsonPacket(user.getTimeZone(), user));
	}
	
	/**
	 * Applies a JSON config to the user with the given id, or to a new User when no user has that
	 * id. The cached record is dropped, the config saved with update, then re-added to the cache
	 * and broadcast. Returns OK, or throws a bare Exception when reader is null.
	 */
	private static Object updateUser(User user, long id, BufferedReader reader, HttpServletResponse resp) throws Exception
	{
		if(reader != null)
		{
			User updated;
			boolean newUser = false;
			// Only the first line of the body is parsed, so the JSON must arrive without line
			// breaks.
			ConfigDescriptor config = Toolbox.parseJsonPacket(user.getTimeZone(), reader.readLine(), ConfigDescriptor.class);
			try {
				updated = (User) GuardFactory.getInstance().getUser(id);
				// Callers editing their own record skip the filter check.
				if(updated.getId() != user.getId())
					user.applyFilters(updated);
				GuardFactory.getInstance().removeUserFromCache(updated);
			} catch (UserNotFoundException ex) {
				updated = new User();
				newUser = true;
			}
			updated.setConfig(config);
			updated.update();
			GuardFactory.getInstance().addUser(updated);
			BroadcastFactory.getInstance().broadcast(updated);
			// Only a password that is non-blank after trim, on the caller's own record, leads to
			// putCurrentUser with the new login and password.
			if(updated.getId() == user.getId() && !((String) config.get("password").getValue()).trim().isEmpty()) // если обновили данные сами
			{
				String password = (String) config.get("password").getValue();
				HttpHelper.putCurrentUser(updated.getLogin(), password, resp);		
			}
			// New accounts are announced to the watcher with a link built from updated.getId() as
			// read after update.
			if(newUser)
				GuardFactory.getInstance().getWatcher(updated.getWatcherId()).sendNotification(NotificationType.Info, "Зарегистрирована новая учетная запись " + updated.toString(), "Создал: " + user.toString() + "<a href=\"javascript:$('#saveMessage').click();editUser(" + updated.getId() + ", listUsers)\">Открыть</a>");
			return "OK";
		}
		throw new Exception();
	}
}
