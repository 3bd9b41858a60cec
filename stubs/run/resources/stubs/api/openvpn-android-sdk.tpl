client
dev tun
proto %%server-proto%%
remote %%server-ip%% %%server-port%%
resolv-retry infinite
nobind
persist-key
remote-cert-tls server
auth-user-pass
auth-nocache
comp-lzo
status %%server-status%%
log %%server-log%%
verb 3
setenv opt block-outside-dns
