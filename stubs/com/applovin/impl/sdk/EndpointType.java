// Stand-in for the AppLovin SDK's EndpointType: the kind of server call a BaseRequest makes. Only
// the kind this stand-in's AdLoadTask makes is listed; BaseRequest logs it.
package com.applovin.impl.sdk;

public enum EndpointType {
    AD
}
