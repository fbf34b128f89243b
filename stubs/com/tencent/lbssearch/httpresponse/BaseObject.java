package com.tencent.lbssearch.httpresponse;

/** Stand-in for the Tencent search SDK's answer type; each kind of search answers with a subclass. */
public class BaseObject {
}
