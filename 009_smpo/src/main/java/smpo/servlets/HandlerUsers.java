/*
 * Returns the caller's view of the user list as JSON: getUserList walks GuardFactory's users,
 * skips deleted ones and keeps, as short records, only those the caller's filters allow.
 */
package smpo.servlets;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.exceptions.BlockedByFilterException;
import smpo.common.exceptions.RoleNotFoundException;
import smpo.common.exceptions.UserNotFoundException;
import smpo.common.interfaces.IUser;
import smpo.common.toolbox.Toolbox;
import smpo.server.factory.GuardFactory;
import smpo.server.primitives.User;
import smpo.server.primitives.UserShort;
import smpo.server.toolbox.HttpHelper;

public class HandlerUsers extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		User u = HttpHelper.getCurrentUser(req, resp);
		try {
			HttpHelper.sendJson(resp, Toolbox.createJsonPacket(u.getTimeZone(), getUserList(u)));
		} catch (SQLException | UserNotFoundException | RoleNotFoundException e) {
			throw new ServletException(e);
		}
	}
	
	private static List<UserShort> getUserList(User u) throws SQLException, UserNotFoundException, RoleNotFoundException{
		List<UserShort> ret = new ArrayList<UserShort>();
		// A null or blocked caller gets an empty list rather than an error.
		if(u != null && !u.isKrosBlocked())
			for(IUser o : GuardFactory.getInstance().getUserList())
				if(!o.isDeleted())
				{
					try {
						// A BlockedByFilterException silently drops that user, so filtered records
						// are absent from the list.
						o = (User) u.applyFilters(o);
						ret.add(((User)o).getShort());
					} catch (BlockedByFilterException e) {
					}
				}
		return ret;
	}
}
