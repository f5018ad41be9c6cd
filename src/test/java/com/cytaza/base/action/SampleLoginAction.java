package com.cytaza.base.action;

/**
 * The login action of an application using the library.
 */
public class SampleLoginAction extends LoginAction {
}
