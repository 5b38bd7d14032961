/*
 * Holds one named parameter stored as a row in the globals table of the data database. A parameter
 * can be built from a packet, from a key/value pair, or loaded by name, which fills name,
 * description, type and value from the matching row through construct. update first probes for an
 * existing row by running that same name lookup, then writes with UPDATE or INSERT. delete removes
 * the row by name.
 */
package smpo.server.primitives;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import smpo.common.exceptions.ParameterNotFoundException;
import smpo.common.interfaces.IDBObject;
import smpo.common.interfaces.IParameter;
import smpo.common.prototypes.ParameterPrototype;
import smpo.server.toolbox.DB;

public class Global extends ParameterPrototype implements IParameter, IDBObject
{
	public Global(){}
	
	public Global(byte[] packet, int offset)
	{
		super(packet, offset);
	}

	public Global(String key, Object val)
	{
		super(key, val);
	}
	
	/**
	 * Copies the four text columns of the current row into the inherited fields and returns this;
	 * the caller must already have moved rs onto a row.
	 */
	private Global construct(ResultSet rs) throws SQLException
	{
		setName(rs.getString("name"));
		setDescription(rs.getString("description"));
		setType(rs.getString("type"));
		setValue(rs.getString("value"));
		return this;
	}
	
	/**
	 * Matches the name exactly and throws ParameterNotFoundException when no row exists, instead
	 * of leaving an empty object.
	 */
	public Global(String name) throws ParameterNotFoundException, SQLException
	{
		try(PreparedStatement ps = DB.connect("data").prepareStatement("SELECT * FROM globals WHERE name = ?");)
		{
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) construct(rs);
			else throw new ParameterNotFoundException();
		}
	}

	@Override
	public Object update() throws SQLException
	{
		// Existence is tested by building a throwaway Global by name: if it loads, the row is
		// updated, and a ParameterNotFoundException means it is inserted.
		boolean found = false;
		try
		{
			new Global(name);
			found = true;
		}
		catch (ParameterNotFoundException e)
		{
			found = false;
		}
		try (PreparedStatement ps = DB.connect("data").prepareStatement(
				found ? "UPDATE globals SET type = ?, value = ?, description = ? WHERE name = ?"
						: "INSERT INTO globals (type, value, description,name) VALUES (?,?,?,?) "))
		{
			// Both statements take type, value, description and name in the same order, so one set
			// of bindings serves either branch.
			ps.setString(1, type);
			ps.setString(2, value);
			ps.setString(3, description);
			ps.setString(4, name);
			ps.executeUpdate();
		}
		return id;
	}

	@Override
	public Object delete() throws SQLException
	{
		try (PreparedStatement ps = DB.connect("data").prepareStatement("DELETE FROM globals WHERE name = ?"))
		{
			ps.setString(1, name);
			ps.executeUpdate();
		}
		return this;
	}
	
	public String toString()
	{
		return name + ": " + value;
	}
}
