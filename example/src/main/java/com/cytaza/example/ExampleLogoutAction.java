package com.cytaza.example;

import com.cytaza.base.action.LogoutAction;

/**
 * The example's logout action.
 */
public class ExampleLogoutAction extends LogoutAction {
}
