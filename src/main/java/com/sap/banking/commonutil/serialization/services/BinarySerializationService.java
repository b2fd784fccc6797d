/*
 * Converts any Java object to a byte array with standard Java object serialization and back again,
 * and returns null for null input in both directions. serialize writes one object graph through an
 * ObjectOutputStream into an in-memory buffer, and deserialize reads one object back from such
 * bytes. Each call creates and closes its own streams, so calls share no state and init has
 * nothing to prepare.
 */
package com.sap.banking.commonutil.serialization.services;

import com.sap.banking.common.serialization.interfaces.SerializationService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BinarySerializationService} implements the 'binary' serialization strategy
 * 
 */
public class BinarySerializationService implements SerializationService {

	private Logger log = LoggerFactory
			.getLogger(BinarySerializationService.class);

	public BinarySerializationService() {
	}

	public void init() throws Exception {
	}

	
	/* (non-Javadoc)
	 * @see com.sap.banking.common.serialization.interfaces.SerializationService#serialize(java.lang.Object)
	 */
	@Override
	public byte[] serialize(Object object) throws Exception {

		ByteArrayOutputStream byteArrayOutputStream = null;
		ObjectOutputStream objectOutputStream = null;
		byte[] objectAsBytes = null;

		if (object == null) {
			return null;
		}

		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);

			// Writes the whole object graph reachable from the argument. Any object in that graph
			// that is not Serializable makes this throw an IOException subclass, which the first
			// handler below catches.
			objectOutputStream.writeObject(object);

			// The object stream can still hold buffered bytes, so it must be flushed before the
			// buffer is copied out or the result could be cut short.
			objectOutputStream.flush();
			objectAsBytes = byteArrayOutputStream.toByteArray();

		} catch (IOException ioe) {
			log.error("Error occured while serializing object "+ object.getClass().getName(), ioe);
			throw new Exception("BinarySerializationService - Serialization Exception : ");

		} catch (Exception ex) {
			log.error("Error occured while serializing object "+ object.getClass().getName(), ex);
			throw ex;
		} finally {
			// Close failures are ignored because the result has already been copied out of the
			// in-memory buffer.
			try {
				if (objectOutputStream != null) {
					objectOutputStream.close();
				}

				if (byteArrayOutputStream != null) {
					byteArrayOutputStream.close();
				}
			} catch (IOException e) {
				// donothing
			}
		}

		return objectAsBytes;

	}

	/* (non-Javadoc)
	 * @see com.sap.banking.common.serialization.interfaces.SerializationService#deserialize(byte[])
	 */
	@Override
	public Object deserialize(byte[] objectAsBytes) throws Exception {

		ByteArrayInputStream byteArrayInputStream = null;
		ObjectInputStream objectInputStream = null;
		Object obj = null;

		if (objectAsBytes == null) {
			return null;
		}

		try {
			byteArrayInputStream = new ByteArrayInputStream(objectAsBytes);
			// The ObjectInputStream constructor reads the stream header at once, so an empty array
			// or bytes not written by serialize fail here with an IOException.
			objectInputStream = new ObjectInputStream(byteArrayInputStream);

			// Reads exactly one object. A class in the data that is missing from the classpath
			// raises ClassNotFoundException, which is logged and rethrown as a plain Exception.
			obj = objectInputStream.readObject();

		} catch (ClassNotFoundException cfe) {

			log.error("Error occured while deserializing bytes to object ", cfe);

			throw new Exception("BinarySerializationService - Deserialization Exception - Class Not Found: ");

		} catch (IOException ioe) {
			log.error("Error occured while deserializing bytes ", ioe);
			throw new Exception("BinarySerializationService - Deserialization Exception : IO Error");
		} finally {
			try {

				if (objectInputStream != null) {
					objectInputStream.close();
				}

				if (byteArrayInputStream != null) {
					byteArrayInputStream.close();
				}
			} catch (IOException e) {
				// donothing
			}

		}

		return obj;
	}

}
