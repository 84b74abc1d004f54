/*
 * Empty final class with no fields or methods, only the implicit constructor.
 */
package com.netease.protecteyes;

public final class ResourceStub {

}
