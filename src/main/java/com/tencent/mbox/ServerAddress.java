package com.tencent.mbox;

final class ServerAddress
{

    public ServerAddress(XmlParser parser, String url)
    {
        serverUrl = url;
    }

    protected final void setGateway(String gateway)
    {
        this.gateway = gateway;
    }

    public final String getServerUrl()
    {
        return serverUrl;
    }

    public final String getGateway()
    {
        return gateway;
    }

    private String serverUrl;
    private String gateway;
}
