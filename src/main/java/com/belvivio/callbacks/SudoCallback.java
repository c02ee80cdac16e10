package com.belvivio.callbacks;

public abstract class SudoCallback
{
    public abstract void success(String token);
    // cancelled does not mean there was an error--rather that the user cancelled the request
    public abstract void cancelled();
}
