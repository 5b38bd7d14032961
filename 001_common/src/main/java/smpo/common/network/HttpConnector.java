/*
 * Adapts one servlet request and response pair to IConnector, capturing the client's remote port
 * and address string when constructed. Besides getPort, only the plain accessors work.
 * setSoTimeout, getProtocol, getAddress, getResource and setResource throw
 * UnsupportedOperationException, so callers needing the client address must use getAddressString.
 */
package smpo.common.network;

import java.net.InetAddress;
import java.net.SocketException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import smpo.common.enums.Protocol;
import smpo.common.interfaces.IConnector;

public class HttpConnector implements IConnector {
    
    private HttpServletRequest req;
    private HttpServletResponse resp;
    
    private Protocol protocol = Protocol.HTTP;
    private int port;
    private String address;
    
    /**
     * req must not be null, because its remote port and address are read right away.
     */
    public HttpConnector(HttpServletRequest req, HttpServletResponse resp) {
        this.req = req;
        this.resp = resp;
        // Both values are captured once here, and getPort and getAddressString return these stored
        // copies without consulting the request again.
        this.port = req.getRemotePort();
        this.address = req.getRemoteAddr();
    }
    
    public HttpServletRequest getReq() {
        return req;
    }
    
    /**
     * Handed out as is, so anything written through it goes straight into the servlet's reply.
     */
    public HttpServletResponse getResp() {
        return resp;
    }
    
    @Override
    public void setSoTimeout(int t) throws SocketException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public Protocol getProtocol() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public InetAddress getAddress() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public String getAddressString() {
        return address;
    }
    
    @Override
    public int getPort() {
        return port;
    }
    
    @Override
    public Object getResource() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public void setResource(Object resource) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
