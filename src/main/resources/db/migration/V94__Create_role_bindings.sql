-- The permission system (PlatformPermissionService), kept per realm (one realm per organization).
-- Resources are stored in their string form (Resource.toCRN), roles by id (BuiltinRole).

CREATE TABLE rbac_users (
    realm TEXT NOT NULL,
    email TEXT NOT NULL,
    PRIMARY KEY (realm, email)
);

-- roles bound to a user on a resource
CREATE TABLE rbac_user_role_bindings (
    realm    TEXT NOT NULL,
    email    TEXT NOT NULL,
    resource TEXT NOT NULL,
    role_id  TEXT NOT NULL,
    PRIMARY KEY (realm, email, resource, role_id)
);

-- roles bound to a group on a resource; group_id is the group's id, or 'admin' for the admin group
CREATE TABLE rbac_group_role_bindings (
    realm    TEXT NOT NULL,
    group_id TEXT NOT NULL,
    resource TEXT NOT NULL,
    role_id  TEXT NOT NULL,
    PRIMARY KEY (realm, group_id, resource, role_id)
);

CREATE TABLE rbac_group_members (
    realm    TEXT NOT NULL,
    group_id TEXT NOT NULL,
    email    TEXT NOT NULL,
    PRIMARY KEY (realm, group_id, email)
);

CREATE INDEX rbac_group_members_by_email ON rbac_group_members (realm, email);

CREATE TABLE rbac_clusters (
    realm             TEXT   NOT NULL,
    cluster_id        UUID   NOT NULL,
    kafka_connect_ids UUID[] NOT NULL DEFAULT '{}',
    PRIMARY KEY (realm, cluster_id)
);

-- an application-instance token may read its application
CREATE TABLE rbac_application_instance_tokens (
    realm                TEXT NOT NULL,
    token_id             TEXT NOT NULL,
    application          TEXT NOT NULL,
    application_instance TEXT NOT NULL,
    PRIMARY KEY (realm, token_id)
);
