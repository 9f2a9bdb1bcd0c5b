/*
 * Tests a data source named by the request by writing a random value to a table, reading it back,
 * and writing PASS or FAIL as the response body. Both GET and POST go through processRequest. It
 * looks the data source up through JNDI, then uses one connection and one statement for every
 * query. Naming and SQL errors leave the result as FAIL.
 */
package com.torrotro.deployit;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

public class DsConnectionTestServlet extends HttpServlet {
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

	//Get the name of the data source using which an insert and a read will be performed
        String jndiName = request.getParameter("datasourceJndi");
        System.out.println("jndiName is=>" + jndiName);
        response.setContentType("text/html;charset=UTF-8");
	String testResult = "FAIL";
	try{
          InitialContext ic = new InitialContext();
          // The parameter is appended to the environment prefix as given, so a missing parameter
          // becomes the text null in the name.
          DataSource ds = (DataSource) ic.lookup("java:comp/env/" + jndiName);
          Connection conn = ds.getConnection();
	    try{
	      Statement stmt = conn.createStatement ();
	      String stmtString = "";
	      try{
		//If this table already exists, ignore error
		stmt.executeUpdate ("CREATE TABLE ITEST_TABLE ( THEVALUE VARCHAR(16) )");
	      } catch (SQLException ignore) {}
	      //generate a random number which is saved to the table and then read back
	      String expectedValue = Integer.toString(new Random().nextInt());
	      stmtString = "INSERT INTO ITEST_TABLE ( THEVALUE) VALUES ( '" + expectedValue + "' ) ";
	      stmt.executeUpdate (stmtString);
	      String sql = "SELECT * FROM ITEST_TABLE" ;
	      String returnValue = null;
	      boolean found = false;
	      ResultSet rs = stmt.executeQuery(sql);
	      try {
		// Every row is scanned because the table keeps values from earlier runs, and any matching
		// row counts: with rows "12" and "-7" and expected "-7", found is set on the second row.
		while (rs.next ()) {
		  String column1 = rs.getString(1);
		  returnValue = column1;
		  if ( !found && returnValue.equals(expectedValue)) {
		    found = true;
		  }
		}
	      }
	      finally {
		rs.close();
	      }
	      // This exception is not caught below, so it leaves the method after the connection is
	      // closed, and no result is written.
	      if ( !found )
		throw new RuntimeException("INSERTED \"" + expectedValue + " into table ITEST_TABLE but could not get it back");
	      testResult = "PASS";
	    }
	    finally{
	      // Runs even when the insert or read throws, so the connection is always closed.
	      conn.close();
            }
        }catch(NamingException exc){
            //lookup failure leaves the result as FAIL
        }catch(SQLException exc){	
            //database failure leaves the result as FAIL
        }
		
        PrintWriter out = response.getWriter();
	out.println(testResult);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        processRequest(request, response);
    }

    public String getServletInfo() {
        return "Short description";
    }
}
