/*
 * Dispatches incoming RMI calls on an RMIProxy to its two remote methods, createProxy and
 * invokeMethodOnSwitchBoard. dispatch first settles the operation index, then reads that method's
 * arguments from the call's input stream, releases the stream, calls the method on the server
 * object and writes its result to the result stream. Failures while reading arguments become
 * UnmarshalException, and failures while writing the result become MarshalException.
 */
package com.hp.jcore.framework;

public final class RMIProxy_Skel implements java.rmi.server.Skeleton {
    private static final java.rmi.server.Operation[] operations = {
	new java.rmi.server.Operation("java.lang.Object createProxy(byte[])"),
	new java.rmi.server.Operation("java.lang.Object invokeMethodOnSwitchBoard(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Class[])")
    };
    
    private static final long interfaceHash = 824982570742003066L;
    
    public java.rmi.server.Operation[] getOperations() {
	// A clone is returned so that callers cannot change the shared operations table.
	return (java.rmi.server.Operation[]) operations.clone();
    }
    
    public void dispatch(java.rmi.Remote obj, java.rmi.server.RemoteCall call, int opnum, long hash)
	throws java.lang.Exception
    {
	// A negative opnum means the caller named the method by its hash rather than by index; each
	// known hash maps to the index the switch below uses, and any other hash is rejected.
	if (opnum < 0) {
	    if (hash == 4583942117469539031L) {
		opnum = 0;
	    } else if (hash == 7153902665330925092L) {
		opnum = 1;
	    } else {
		throw new java.rmi.UnmarshalException("invalid method hash");
	    }
	} else {
	    // A non-negative index is only trusted when the caller's interface hash matches this one.
	    if (hash != interfaceHash)
		throw new java.rmi.server.SkeletonMismatchException("interface hash mismatch");
	}
	
	com.hp.jcore.framework.RMIProxy server = (com.hp.jcore.framework.RMIProxy) obj;
	switch (opnum) {
	case 0:
	{
	    byte [] $param_arrayOf_byte_1;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		$param_arrayOf_byte_1 = (byte []) in.readObject();
	    }
	    catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);	    
	    } finally {
		// Runs in finally, so the input stream is released before the server method is called,
		// even if reading the arguments failed.
		call.releaseInputStream();
	    }
	    java.lang.Object $result = server.createProxy($param_arrayOf_byte_1);
	    try {
		// Passing true marks the result as a normal return rather than a thrown exception.
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    }
	    catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	case 1:
	{
	    java.lang.Object $param_Object_1;
	    java.lang.String $param_String_2;
	    java.lang.Object [] $param_arrayOf_Object_3;
	    java.lang.Class [] $param_arrayOf_Class_4;
	    try {
		java.io.ObjectInput in = call.getInputStream();
		// Arguments are read in parameter order; a mismatched type fails the cast with
		// ClassCastException.
		$param_Object_1 = (java.lang.Object) in.readObject();
		$param_String_2 = (java.lang.String) in.readObject();
		$param_arrayOf_Object_3 = (java.lang.Object []) in.readObject();
		$param_arrayOf_Class_4 = (java.lang.Class []) in.readObject();
	    }
	    catch (java.io.IOException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);
	    } catch (java.lang.ClassNotFoundException e) {
		throw new java.rmi.UnmarshalException("error unmarshalling arguments", e);	    
	    } finally {
		call.releaseInputStream();
	    }
	    java.lang.Object $result = server.invokeMethodOnSwitchBoard($param_Object_1, $param_String_2, $param_arrayOf_Object_3, $param_arrayOf_Class_4);
	    try {
		java.io.ObjectOutput out = call.getResultStream(true);
		out.writeObject($result);
	    }
	    catch (java.io.IOException e) {
		throw new java.rmi.MarshalException("error marshalling return", e);
	    }
	    break;
	}
	    
	default:
	    // Reached when a non-negative index past the two known operations passes the interface
	    // hash check.
	    throw new java.rmi.UnmarshalException("invalid method number");
	}
    }
}
