package com.galtezo.approvals.interfaces;

/**
 * An item that goes through an approval process.
 */
public interface IApprovable {
}
