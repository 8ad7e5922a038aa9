/*
 * Resolves a domain to its mail host names, and a host to an address, through a JNDI DNS context
 * made for each query and closed afterwards. hosts stores each definite result in an LRU map,
 * including an empty list for a domain that does not exist. EmailValidationTask.decideCached reads
 * that map through cached. retryTimeout and retryCount go into every new context's environment.
 */
package com.welvatec.tordarel.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Finds a domain's mail hosts through the JDK's JNDI DNS provider: MX records, then, when enabled,
 * the domain's own A record. The DNS server is the one of the standard java.naming.provider.url
 * system property when set, else the system's. Definite answers are cached.
 */
public class EmailDomainLookup {

	/**
	 * These fields are read by context() each time a context is made, so setter changes affect
	 * later lookups only.
	 */
	int retryCount = 2;
	/** Initial DNS timeout in ms, doubled on each retry. */
	int retryTimeout = 800;
	boolean queryA = true;
	/**
	 * setCacheSize replaces this map, which drops every cached domain.
	 */
	private Map<String,List<String>> cache = EmailValidationToolkit.lru(3000);

	public void setCacheSize(int cacheSize) {
		this.cache = EmailValidationToolkit.lru(cacheSize);
	}

	public void setQueryA(boolean queryA) {
		this.queryA = queryA;
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	public void setRetryTimeout(int retryTimeout) {
		this.retryTimeout = retryTimeout;
	}

	/**
	 * The cached mail hosts of the domain, or null when not looked up yet.
	 */
	List<String> cached(String domain) {
		return cache.get(domain);
	}

	/**
	 * The domain's mail hosts, best first; empty when the domain has none.
	 */
	List<String> hosts(String domain) throws NamingException {
		List<String> hosts = cache.get(domain);
		if (hosts != null)
			return hosts;
		DirContext context = context();
		try {
			hosts = new ArrayList<String>();
			final Map<String,Integer> preference = new HashMap<String,Integer>();
			for (String mx : records(context, domain, "MX")) {
				// The text of an MX record is "preference host", for example "10
				// mx1.example.org.". The trailing dot of the absolute name is removed, and
				// mx1.example.org is stored with preference 10.
				String parts[] = mx.trim().split("\\s+");
				String host = parts[1].endsWith(".") ? parts[1].substring(0, parts[1].length() - 1) : parts[1];
				preference.put(host, Integer.valueOf(parts[0]));
				hosts.add(host);
			}
			// Ascending preference puts the best host first. MX preferences fit in 16 bits, so the
			// subtraction cannot overflow.
			hosts.sort((x, y) -> preference.get(x) - preference.get(y));
			// The domain itself becomes the only host just when it has no MX record, A lookup is
			// enabled and an A record exists.
			if (hosts.isEmpty() && queryA && !records(context, domain, "A").isEmpty())
				hosts.add(domain);
		} catch (NameNotFoundException e) {
			hosts = Collections.emptyList();
		} finally {
			context.close();
		}
		cache.put(domain, hosts);
		return hosts;
	}

	/**
	 * The address of a mail host, from its A record.
	 */
	InetAddress address(String host) throws NamingException, UnknownHostException {
		// A dotted numeric host skips DNS. Otherwise only the first A record is used.
		if (host.matches("[0-9.]+"))
			return InetAddress.getByName(host);
		DirContext context = context();
		try {
			List<String> addresses = records(context, host, "A");
			if (addresses.isEmpty())
				throw new UnknownHostException(host);
			return InetAddress.getByName(addresses.get(0));
		} finally {
			context.close();
		}
	}

	private DirContext context() throws NamingException {
		Hashtable<String,String> env = new Hashtable<String,String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory");
		String server = System.getProperty(Context.PROVIDER_URL);
		if (server != null)
			env.put(Context.PROVIDER_URL, server);
		// These are the JDK DNS provider's environment properties. retryTimeout milliseconds is
		// the first timeout, and retryCount is the number of retries.
		env.put("com.sun.jndi.dns.timeout.initial", String.valueOf(retryTimeout));
		env.put("com.sun.jndi.dns.timeout.retries", String.valueOf(retryCount));
		return new InitialDirContext(env);
	}

	/**
	 * Requests only the given record type. A name without that type gives an empty list.
	 */
	private static List<String> records(DirContext context, String name, String type) throws NamingException {
		List<String> values = new ArrayList<String>();
		Attribute attribute = context.getAttributes(name, new String[] { type }).get(type);
		if (attribute != null) {
			NamingEnumeration<?> e = attribute.getAll();
			while (e.hasMore())
				values.add(e.next().toString());
		}
		return values;
	}
}
