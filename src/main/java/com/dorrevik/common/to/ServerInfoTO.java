/*
 * Holds one server's id, name, load ratio and status for a server-status report, and renders them
 * as the child elements of one SERVER element.
 */
package com.dorrevik.common.to;

public class ServerInfoTO {
    private Long    serverId;
    private String  name;
    private Integer loadRatio;
    private Integer status;

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLoadRatio() {
        return loadRatio;
    }

    public void setLoadRatio(Integer loadRatio) {
        this.loadRatio = loadRatio;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /** The inside of one SERVER element of the server-status XML. */
    public String toXmlSec() {
        // Values are appended as they are, and a null field is written as the text "null"; for
        // example server 1 "north" 40 1 gives
        // <SERVER_ID>1</SERVER_ID><NAME>north</NAME><LOAD_RATIO>40</LOAD_RATIO><STATUS>1</STATUS>.
        StringBuffer xml = new StringBuffer();
        xml.append("<SERVER_ID>").append(serverId).append("</SERVER_ID>");
        xml.append("<NAME>").append(name).append("</NAME>");
        xml.append("<LOAD_RATIO>").append(loadRatio).append("</LOAD_RATIO>");
        xml.append("<STATUS>").append(status).append("</STATUS>");
        return xml.toString();
    }
}
