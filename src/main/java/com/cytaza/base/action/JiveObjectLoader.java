package com.cytaza.base.action;

/**
 * An action that loads its objects before the action runs; any result but "success" stops the
 * request there (see JiveObjectLoaderInterceptor).
 */
public interface JiveObjectLoader {

    public String loadObjects();
}
