/*
 * Exposes Java objects to a client that speaks JSON, using reflection. dispatchRequest picks a
 * request_<type> handler by name. request_new and request_call build their argument lists by
 * resolving each declared type with classForName and passing each JSON value through a matching
 * argType_ converter when one exists. Objects are stored under random UUID keys, and owners
 * records which keys came from calls on which object, so request_close can drop a whole tree.
 * Failures are written into the same reply by handleError instead of being thrown.
 */
package zalrinix;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestManager {
	/**
	 * Live objects by key; the argType_ converters read from here, so a key stays usable only
	 * until removeObject drops it.
	 */
	HashMap<String, Object> objects = new HashMap<String, Object>();
	/**
	 * Maps each registered key to the keys of objects returned by calls on it; addObject creates
	 * an entry for every key it stores.
	 */
	HashMap<String, ArrayList<String>> owners = new HashMap<String, ArrayList<String>>();
	
	/**
	 * The request's type field selects the handler, so type "call" runs request_call. An unknown
	 * type throws NoSuchMethodException and comes back as an error reply; handlers fill ret in
	 * place.
	 */
	JSONObject dispatchRequest(JSONObject request) {
		String type = request.getString("type");
		JSONObject ret = new JSONObject();
		try {
			Method method = this.getClass().getMethod("request_" + type, JSONObject.class, JSONObject.class);
			method.invoke(this, request, ret);
		} catch (Exception e) { handleError(e, ret); }
		return ret;
	}
	
	public void request_new(JSONObject request, JSONObject ret) {
		String cls = request.getString("cls");
		try {
			// With no args field the no-argument constructor is used; otherwise args and argTypes
			// are read pairwise by index.
			Class[] argTypes = new Class[] {};
			Object[] args = new Object[] {};
			if (request.has("args")) {
				JSONArray jsonArgs = request.getJSONArray("args");
				JSONArray jsonArgTypes = request.getJSONArray("argTypes");
				args = new Object[jsonArgs.length()];
				int i = 0;
				argTypes = new Class[jsonArgTypes.length()];
				for (Object argType : jsonArgTypes) {
					argTypes[i] = classForName((String) argType);
					//Converted by the same argType_ methods as in request_call
					Method converter = null;
					// Converter name from the type string: "double[]" gives argType_doubleArr and
					// "[Ljava.lang.String;" gives argType_Arrjava_lang_String. With no match the
					// raw JSON value is passed on.
					try { converter = this.getClass().getMethod("argType_" + ((String) argType).replaceAll("\\[\\]|\\[L?", "Arr").replaceAll("\\.", "_").replaceAll(";", ""), Object.class); }
					catch (NoSuchMethodException e) {}
					args[i] = converter != null ? converter.invoke(this, jsonArgs.get(i)) : jsonArgs.get(i);
					++i;
				}
			}
			
			// cls is a simple class name, looked up only in the zalrinix package.
			Class clazz = Class.forName("zalrinix." + cls);
			Constructor constructor = clazz.getConstructor(argTypes);
			Object object = constructor.newInstance(args);
			// Constructed objects have no owner, so only closing their own key removes them.
			String generatedKey = addObject(object, null);
			
			ret.put("type", "object");
			ret.put("key", generatedKey);
		} catch (Exception e) {
			handleError(e, ret);
			// Prefixes the message that handleError has already written.
			if (e instanceof NoSuchMethodException)
				ret.put("message", "Could not get constructor\n" + ret.get("message"));
		}
	}
	
	public void request_call(JSONObject request, JSONObject ret) {
		try {
			String objectKey = request.getString("object");
			String methodName = request.getString("method");
			JSONArray jsonArgs = request.getJSONArray("args");
			JSONArray jsonArgTypes = request.getJSONArray("argTypes");
			
			Class[] argTypes = new Class[jsonArgTypes.length()];
			int i = 0;
			for (Object argType : jsonArgTypes) {
				argTypes[i] = classForName((String) argType);
				++i;
			}
			Object[] args = new Object[jsonArgs.length()];
			i = 0;
			for (Object jsonArg : jsonArgs) {
				// Uses the same mapping as request_new, so "zalrinix.Node" gives
				// argType_zalrinix_Node, which swaps a {"key": ...} object for the stored
				// instance.
				String thisMethodName = "argType_" + jsonArgTypes.getString(i).replaceAll("\\[\\]|\\[L?", "Arr").replaceAll("\\.", "_").replaceAll(";", "");
				Debug.println(thisMethodName);
				Method method = null;
				try { method = this.getClass().getMethod(thisMethodName, Object.class); }
				catch (NoSuchMethodException e) {}
				
				if (method != null)
					args[i] = method.invoke(this, jsonArg);
				else
					args[i] = jsonArg;
				++i;
			}

			
			Object obj = objects.get(objectKey);
			Method method = obj.getClass().getMethod(methodName, argTypes);
			// Only methods declared by a zalrinix class may be called; inherited ones, such as
			// those from Object, are refused as if they were absent.
			if (!method.getDeclaringClass().getName().startsWith("zalrinix."))
				throw new NoSuchMethodException(methodName);
			Object result = method.invoke(obj, args);
			
			//Return result as value if it is fundamental (or list/map of fundamentals), otherwise as object reference
			if (result instanceof JSONArray ||
				result instanceof JSONObject ||
				result instanceof String || 
				result instanceof Integer ||
                                result instanceof Double ||
                                result instanceof Float ||
                                result instanceof Boolean ||
                                result instanceof int[] ||
				result instanceof double[] ||
				result instanceof String[] ||
				result instanceof int[][] ||
				result instanceof double[][] ||
				result instanceof String[][] ||
				result == null) {
				// String[] and String[][] match here, before the Object[] branch, so they are sent
				// as plain values.
				ret.put("type", "value");
				ret.put("result", result);
			} else if (result instanceof Object[]){
				// Any other object array comes back as one new key per element, each owned by the
				// called object.
				Object list[] = (Object[]) result;
				JSONArray resultList = new JSONArray();
				for (Object listObj : list) {
					String generatedKey = addObject(listObj, objectKey);
					resultList.put(new JSONObject().put("key", generatedKey));
				}
				ret.put("type", "objectArr");
				ret.put("result", resultList);
			} else {
				// Each call registers a fresh key, even when it returns an instance that is
				// already stored.
				String generatedKey = addObject(result, objectKey);
				ret.put("type", "object");
				ret.put("key", generatedKey);
			}
		} catch (Exception e) { handleError(e, ret); }
	}
	
	public void request_close(JSONObject request, JSONObject ret) {
		try {
			String objectKey = request.getString("object");
			removeObject(objectKey);
		} catch (Exception e) { handleError(e, ret); }
	}
	
	/**
	 * ownerKey must be null or an already registered key, because owners.get otherwise yields
	 * null.
	 */
	public String addObject(Object obj, String ownerKey) {
		String generatedKey = UUID.randomUUID().toString();
		
		objects.put(generatedKey, obj);
		owners.put(generatedKey, new ArrayList<String>());
		if (ownerKey != null)
			owners.get(ownerKey).add(generatedKey);
		
		return generatedKey;
	}
	
	public void removeObject(String objectKey) {
		// Removes depth first: a child still present in owners is closed recursively together with
		// its own children. If A owns B and B owns C, closing A removes C, then B, then A.
		for (String key : owners.get(objectKey))
			if (owners.containsKey(key))
				removeObject(key);
			else
				objects.remove(key);
		owners.get(objectKey).clear();
		owners.remove(objectKey);
		objects.remove(objectKey);
	}
	
	public void request_list(JSONObject request, JSONObject ret) {
		JSONArray list = new JSONArray();
		for (String key : objects.keySet())
			list.put(key);
		ret.put("type", "objectList");
		ret.put("list", list);
	}
	
	/**
	 * Fixed spellings cover int, double and boolean with up to two array levels. A name containing
	 * a dot is loaded as given, for example "[Ljava.lang.String;". Any other name gets
	 * "java.lang." prefixed, so "String" becomes java.lang.String.
	 */
	public static Class<?> classForName(String className) throws ClassNotFoundException {
		if (className.equals("int"))
			return int.class;
		if (className.equals("int[]"))
			return int[].class;
		if (className.equals("int[][]"))
			return int[][].class;
		
		if (className.equals("double"))
			return double.class;
		if (className.equals("double[]"))
			return double[].class;
		if (className.equals("double[][]"))
			return double[][].class;
		
		if (className.equals("boolean"))
			return boolean.class;
		if (className.equals("boolean[]"))
			return boolean[].class;
		if (className.equals("boolean[][]"))
			return boolean[][].class;
		final String fqn = className.contains(".") ? className : "java.lang." + className;
  		return Class.forName(fqn);
    }
	
	//Argument converters, looked up by name from the declared argument type in request_call
	public Object argType_org_json_JSONObject(Object jsonArg) {
		return jsonArg;
	}
	
	/**
	 * An unknown key yields null rather than an error.
	 */
	public Object argType_zalrinix_Net(Object jsonArg) {
		return objects.get(((JSONObject) jsonArg).getString("key"));
	}
	
	public Object argType_zalrinix_Node(Object jsonArg) {
		return objects.get(((JSONObject) jsonArg).getString("key"));
	}
	
	public Object argType_zalrinix_State(Object jsonArg) {
		return objects.get(((JSONObject) jsonArg).getString("key"));
	}
	
	public Object argType_Arrjava_lang_String(Object jsonArg) {
		JSONArray jsonArr = (JSONArray) jsonArg;
		String[] values = new String[jsonArr.length()];
		for(int i = 0; i < jsonArr.length(); i++)
			values[i] = jsonArr.getString(i);
		return values;
	}
	
	/**
	 * Converts each row with the one-dimensional converter, so rows may differ in length.
	 */
	public Object argType_ArrArrjava_lang_String(Object jsonArg) {
		JSONArray jsonArr = (JSONArray) jsonArg;
		String[][] values = new String[jsonArr.length()][];
		for(int i = 0; i < jsonArr.length(); i++)
			values[i] = (String[]) argType_Arrjava_lang_String(jsonArr.get(i));
		return values;
	}
	
	public Object argType_doubleArr(Object jsonArg) {
		JSONArray jsonArr = (JSONArray) jsonArg;
		double[] values = new double[jsonArr.length()];
		for(int i = 0; i < jsonArr.length(); i++)
			values[i] = jsonArr.getDouble(i);
		return values;
	}
	
	public Object argType_doubleArrArr(Object jsonArg) {
		JSONArray jsonArr = (JSONArray) jsonArg;
		double[][] values = new double[jsonArr.length()][];
		for(int i = 0; i < jsonArr.length(); i++)
			values[i] = (double[]) argType_doubleArr(jsonArr.get(i));
		return values;
	}
	
	/**
	 * Reflection wraps exceptions from the invoked code in InvocationTargetException, so the cause
	 * supplies class, message and trace, while fullTrace also keeps the wrapper's trace.
	 */
	public void handleError(Throwable e, JSONObject ret) {
		ret.put("type", "error");
		if (e instanceof InvocationTargetException) {
			Throwable cause = e.getCause();
			ret.put("class", cause.getClass().getSimpleName());
			ret.put("message", getErrorMessage(cause));
			ret.put("traceMessage", getErrorTraceMessage(cause));
			ret.put("fullTrace", getErrorTraceMessage(e));
		} else {
			ret.put("class", e.getClass().getSimpleName());
			ret.put("message", getErrorMessage(e));
			ret.put("traceMessage", getErrorTraceMessage(e));
		}
		e.printStackTrace();
	}
	
	public String getErrorTraceMessage(Throwable e) 
	{
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    return sw.toString();
	}
	
	/**
	 * Writes one line per exception in the cause chain: a RuntimeException "bad" caused by an
	 * IOException with no message gives "(RuntimeException): bad\n(IOException)\n".
	 */
	public String getErrorMessage(Throwable e) {
		String msg = "";
		do {	
			msg += '(' + e.getClass().getSimpleName() + ')';
			if (e.getMessage() != null)
				msg += ": " + e.getMessage();
			msg += "\n";
		} while((e = e.getCause()) != null);
		return msg;
	}
}
