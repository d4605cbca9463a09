// Stand-in for the workflow host's API (the host is not to be had): the base of every run-time value.
package com.ralvano.runtime.service.data;

public abstract class RunElement
{
}
