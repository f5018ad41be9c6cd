package com.cytaza.base.action;

/**
 * The logout action of an application using the library.
 */
public class SampleLogoutAction extends LogoutAction {
}
