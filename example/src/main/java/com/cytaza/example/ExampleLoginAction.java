package com.cytaza.example;

import com.cytaza.base.action.LoginAction;

/**
 * The example's login action.
 */
public class ExampleLoginAction extends LoginAction {
}
